/*
 * Keeps the library's persistent state in one SQLCipher database: name/value settings tables,
 * stored files as blobs, the offline request queue, the transaction register and per-device
 * firmware rows. initialise() migrates older database files into the current file, then opens the
 * singleton whose one writable handle serves every instance method without a db argument. Opening
 * runs onCreate for a new file, or the version-gated onUpgrade steps, which end by copying old
 * offline records into offline_queue and transaction_register. Queue entries point at register
 * rows through register_id, while totals and counts join the two tables on user_reference. Typed
 * accessors store values as text or blobs.
 */
package com.tellalix.chipdnamobile;

import Base64.Base64;

import android.content.ContentValues;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteDoneException;
import net.sqlcipher.database.SQLiteOpenHelper;

import timber.log.Timber;

/**
 * Singleton SQLCipher helper over the encrypted ChipDNA database. It owns the schema, the upgrades
 * from older layouts and all reads and writes of properties, files, offline queue, transaction
 * register and firmware rows. initialise() must run before getInstance(), otherwise getInstance()
 * throws.
 */
class ChipDnaDatabase extends SQLiteOpenHelper {

    /**
     * Unencrypted source of the first migration step. migrateLegacyDatabase runs that step only
     * while this file exists in the databases directory. It deletes the file only after the export
     * and the version stamp have both succeeded, so a crash before then repeats the step on the
     * next start.
     */
    private static final String LEGACY_DATABASE_NAME = "ChipDnaMobileProperties.db";
    /**
     * Intermediate encrypted file. The first migration step writes it and the second step consumes
     * it. Its presence alone is enough to trigger migrateToSqlCipher4 on start-up, whether or not
     * the legacy file was there in the same run.
     */
    private static final String CARD_EASE_DATABASE_NAME = "CardEaseMobilePropertiesE.db";
    /**
     * File name of the current database. getDatabaseFile places it inside DATA_DIRECTORY under the
     * app files directory, not in the databases directory that the other three names resolve to
     * through getDatabasePath.
     */
    private static final String ENCRYPTED_DATABASE_NAME = "ChipDnaMobile.db";
    /**
     * Never opened here. It is only deleted: after the first migration step and in
     * deleteAllDatabases.
     */
    private static final String TMS_DATABASE_NAME = "TmsUpdateProperty.db";

    /**
     * Raising this makes onUpgrade run with the stored version as oldVersion. Each step there is
     * gated on oldVersion, so a new step needs a new version number and a matching guard.
     */
    private static final int DATABASE_VERSION = 22;

    /**
     * Relative to the app files directory. getDatabaseFile() and the migration must resolve to the
     * same path, or an existing database will not be found and a fresh one gets created.
     */
    private static final String DATA_DIRECTORY = "NMI" + File.separator + "ChipDNA";

    /**
     * Package-visible row names that callers can pass to the name/value accessors, such as
     * setObject and getObject.
     */
    static final String LAST_TRANSACTION_DETAILS_KEY = "last_transaction_details";
    static final String LAST_REFUND_DETAILS_KEY = "last_refund_details";

    /**
     * Table names shared by all SQL built in this class. The package-visible ones can be passed by
     * callers as the table argument of the generic accessors, which splice the table name into
     * their SQL text.
     */
    class TableNames {
        static final String PROPERTIES_TABLE = "properties";
        static final String TMS_PROPERTIES_TABLE = "tms_properties";
        /**
         * Private because only storeFile, the file queries and the kernel step of onUpgrade use
         * it.
         */
        private static final String FILES_TABLE = "files";
        static final String TRANSACTION_DATA_TABLE = "transaction_data";
        static final String TRANSACTION_DETAILS_TABLE = "transaction_details";
        /**
         * The older store of offline requests. The upgrade steps for versions up to 15 alter it,
         * clean it and finally copy its rows into offline_queue and transaction_register.
         */
        private static final String OFFLINE_RECORDS_TABLE = "offline_records";
        /**
         * Created by the version 13 upgrade step and by onCreate. It is read once, during the
         * version 15 migration.
         */
        private static final String DEVICE_EVENT_RECORDS_TABLE = "device_event_records";
        private static final String TRANSACTION_REGISTER_TABLE = "transaction_register";
        private static final String OFFLINE_QUEUE_TABLE = "offline_queue";
        static final  String FIRMWARE_PROPERTIES_TABLE = "firmware_properties";
    }

    /**
     * Column names used by both offline_records and device_event_records. The device event table
     * uses only eight of them, starting with the same guid key.
     */
    private class OfflineRecordColumns {
        private static final String GUID_COLUMN = "guid";
        private static final String DATE_AND_TIME_COLUMN = "date_and_time";
        private static final String LAST_RETRY_DATE_AND_TIME_COLUMN = "last_retry_date_and_time";
        private static final String SERVER_URL_COLUMN = "server_url";
        private static final String SERVER_TIMEOUT_COLUMN = "server_timeout";
        private static final String REQUEST_XML_COLUMN = "request_xml";
        /**
         * Holds CEMOfflineRequestState text. Rows from version 12 or earlier held the letters a or
         * b, which the version 12 step maps to Pending and Failed.
         */
        private static final String STATE_COLUMN = "state";
        /**
         * Holds CCInternalOfflineRequestType names. readOfflineRecords parses them with
         * Enum.valueOf, and removeConfirmedRecords matches the literal texts SaleConf and
         * RefundConf.
         */
        private static final String TYPE_COLUMN = "type";
        private static final String AUTH_TYPE_COLUMN = "auth_type";
        /**
         * Comma-separated list. It holds plain integers until the version 15 step, which rewrites
         * each entry through TransactionErrorCode.encode.
         */
        private static final String ERROR_CODES_COLUMN = "error_codes";
        private static final String AMOUNT_COLUMN = "amount";
        private static final String GRATUITY_COLUMN = "gratuity";
        private static final String REFERENCE_COLUMN = "reference";
        private static final String LIVE_MODE_COLUMN = "live_mode";
        private static final String SCOPE_COLUMN = "scope";
        private static final String LINKED_CARD_EASE_REF_COLUMN = "linked_card_ease_ref";
    }

    /**
     * Columns of transaction_register. Every column except the autoincrement id is declared TEXT,
     * so numbers and booleans come back as text.
     */
    private class TransactionRegisterColumns {
        private static final String ID_COLUMN = "id";
        private static final String USER_REFERENCE_COLUMN = "user_reference";
        private static final String AMOUNT_COLUMN = "amount";
        private static final String GRATUITY_COLUMN = "gratuity";
        private static final String ENVIRONMENT_COLUMN = "environment";
        private static final String CURRENCY_COLUMN = "currency";
        private static final String STATE_COLUMN = "state";
        private static final String TRANSACTION_TYPE_COLUMN = "transaction_type";
        /**
         * Base64 text of a Java-serialized TransactionDetails. The insert and update methods write
         * it, and readTransactionRegisterEntry decodes it.
         */
        private static final String TRANSACTION_DETAILS_COLUMN = "transaction_details";
        /**
         * Base64 text of a serialized CompletionDetails. updateTransactionRegisterEntry sets it to
         * NULL when the entry has none.
         */
        private static final String COMPLETION_DATA_COLUMN = "completion_data";
        private static final String RESULT_COLUMN = "result";
        /**
         * Written from a Java boolean, which binds as 1 or 0. readTransactionRegisterEntry treats
         * only the text 1 as closed.
         */
        private static final String CLOSED_COLUMN = "closed";
        private static final String TERMINAL_ID_COLUMN = "terminal_id";
        private static final String TRANSACTION_KEY_COLUMN = "transaction_key";
        private static final String LINKED_REFUNDS_COLUMN = "linked_refunds";
        /**
         * Compared and ordered as plain text by the purge methods and the register queries, so
         * every writer must use one sortable format.
         */
        private static final String DATE_TIME_COLUMN = "date_time";
        private static final String COMPLETION_STATE_COLUMN = "completion_state";
        private static final String COMPLETION_STATE_DATE_TIME_COLUMN = "completion_state_date_time";
    }

    /**
     * Firmware rows store their three flag columns as the words true and false. This differs from
     * the 1 and 0 convention used by the name/value tables.
     */
    private class FirmwareColumns {
        /**
         * Primary key of firmware_properties, so there is at most one row per device.
         */
        private static final String DEVICE_ID_COLUMN = "device_id";
        private static final String UPDATE_AVAILABLE_DATE_COLUMN = "update_available_date";
        private static final String UPDATE_REQUIRED_COLUMN = "update_required";
        private static final String UPDATE_INCOMPLETE_COLUMN = "update_incomplete";
        private static final String UPDATE_COMPLETE_COLUMN = "update_complete";
        private static final String LAST_ATTEMPTED_UPDATE_TIME_COLUMN = "last_attempted_update_time";
        private static final String LAST_SUCCESSFUL_UPDATE_TIME_COLUMN = "last_successful_update_time";
        /**
         * The only INTEGER column of firmware_properties. getFirmwareUpdateRequest reads it with
         * getInt.
         */
        private static final String TIME_FRAME_COLUMN = "time_frame";
        private static final String FILES_TO_UPDATE_COLUMN = "files_to_update";
    }

    /**
     * Columns of the files table. Every lookup filters on identifier, category and pin pad type
     * together, although only identifier is the primary key.
     */
    private static final String FILE_IDENTIFIER_COLUMN = "identifier";
    private static final String VERSION_COLUMN = "version";
    private static final String DATA_COLUMN = "data";
    private static final String FILENAME_COLUMN = "filename";
    /**
     * Holds FileCategory.toString() text. Every file query binds the same form, so a category
     * whose text changes would no longer match its stored rows.
     */
    private static final String FILE_CATEGORY_COLUMN = "fileCategory";
    private static final String PINPAD_TYPE_COLUMN = "pinpadType";

    /**
     * The two columns of every name/value table. name is the primary key. value holds whatever
     * text, number or blob the setters bind.
     */
    private static final String NAME_COLUMN = "name";
    private static final String VALUE_COLUMN = "value";

    /**
     * Assigned by initialise and tryInitialise and cleared by closeInstance. Apart from
     * tryInitialise, all access goes through static synchronized methods.
     */
    private static ChipDnaDatabase instance;

    /**
     * Opened once, in the constructor, and closed only through closeInstance.
     */
    private SQLiteDatabase database;

    /**
     * Migration runs first so the constructor opens a file already in the current format. Any
     * migration failure throws, and in that case the instance stays unset.
     */
    static synchronized void initialise(
            String key,
            Context context) throws ChipDnaMobileException {

        // Runs under the class lock, so concurrent initialise calls migrate one after another and
        // never touch the same files at once.
        migrateLegacyDatabase(key, context);

        // The constructor opens the file. It may run onCreate or onUpgrade before this assignment
        // takes place.
        instance = new ChipDnaDatabase(key, context);
    }

    /**
     * Synchronized like the other static accessors, so it sees the latest assignment made by
     * initialise or closeInstance.
     */
    static synchronized boolean isInitialised() {

        return instance != null;
    }

    /**
     * Runs two chained steps. The first exports the plain legacy database into the CardEase file.
     * The second re-exports that file into the SQLCipher 4 file under the data directory. Each
     * source file is deleted only after its target exists, so a failure part way leaves the source
     * in place for the next attempt.
     */
    private static void migrateLegacyDatabase(String key, Context context)
        throws ChipDnaMobileException {

        // getDatabasePath resolves inside the app databases directory, not inside DATA_DIRECTORY.
        File legacyDatabaseFile = context.getDatabasePath(LEGACY_DATABASE_NAME);
        // With no legacy file, the first step is skipped and only the second step below can run.
        if (legacyDatabaseFile.exists()) {

            Timber.i("Migrating database");

            // A null password opens the legacy file unencrypted. sqlcipher_export then copies it
            // into the attached encrypted copy under the supplied key.
            SQLiteDatabase legacyDatabase =
                    SQLiteDatabase.openOrCreateDatabase(legacyDatabaseFile, null, null);

            // Read before the export because sqlcipher_export does not carry user_version across.
            // MigrationHelper writes it back afterwards.
            int version = legacyDatabase.getVersion();
            // Target of the first export. ATTACH creates this file when it does not exist.
            String CardEaseDatabasePath = context
                    .getDatabasePath(CARD_EASE_DATABASE_NAME)
                    .getAbsolutePath();

            // The finally block closes the legacy handle even when ATTACH or the export throws.
            // The exception then leaves initialise unwrapped, and the legacy file stays on disk.
            try {
            // The key is bound as a parameter, so it needs no quoting inside the SQL text.
            legacyDatabase.execSQL("ATTACH DATABASE ? AS encrypted KEY ?;", new Object[]{
                    CardEaseDatabasePath,
                    key
            });

            // sqlcipher_export copies the schema and rows of the main database into the attached
            // one, which is written under the attach key.
            legacyDatabase.rawExecSQL(String.format("SELECT sqlcipher_export('encrypted')"));
            legacyDatabase.rawExecSQL(String.format("DETACH DATABASE encrypted"));
            } finally {
                legacyDatabase.close();
            }

            // Constructing the helper opens the exported file with the key and stamps the old
            // schema version on it. Without this, the later open would see version 0 and run
            // onCreate against tables that already exist.
            new MigrationHelper(CARD_EASE_DATABASE_NAME, key, version, context);
            // Deleted together with the legacy file. This step copies none of its contents.
            context.deleteDatabase(TMS_DATABASE_NAME);
            // Deleted last, so any failure before this point repeats the whole first step on the
            // next start.
            context.deleteDatabase(LEGACY_DATABASE_NAME);
        }

        // Checked even right after the first step has run, so both steps chain within one call.
        File CardEaseDataBaseFile = context.getDatabasePath(CARD_EASE_DATABASE_NAME);
        if (CardEaseDataBaseFile.exists()) {

            // Same directory that getDatabaseFile builds, which keeps the migration target and the
            // file the constructor opens the same.
            File databaseV4Directory = new File(context.getFilesDir(), DATA_DIRECTORY);

            // The directory may already exist. Only a failed mkdirs on a missing directory aborts
            // the migration.
            if (!databaseV4Directory.exists() && !databaseV4Directory.mkdirs()) {
                Timber.w("Migration failed - Failed to create directory structure");
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
            }

            File databaseV4File = new File(databaseV4Directory, ENCRYPTED_DATABASE_NAME);

            // A leftover target from an earlier failed run is removed first. migrateToSqlCipher4
            // needs createNewFile to succeed, and it fails when the file already exists.
            if (databaseV4File.exists()) {
                if (!databaseV4File.delete()) {
                    Timber.w("Failed to delete database v4 file.");
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
                }
            }

            // Throws ChipDnaMobileException on any failure. The source file is then still on disk,
            // so the next start retries from it.
            migrateToSqlCipher4(CardEaseDataBaseFile, databaseV4File, key);

            // Only an existing target lets the source be deleted below. Without this check, a
            // silent failure could lose both files.
            if (!databaseV4File.exists()) {
                Timber.w("Failed to create ChipDNAMobile database.");
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
            }

            // If this delete fails, the next start would repeat the migration and delete the
            // database just written. So it is treated as a migration failure.
            if (!CardEaseDataBaseFile.delete()) {
                Timber.w("Failed to clean up after successful migration.");
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
            }
        }
    }

    /**
     * Exists only to open a database with a key and set its user_version. The empty onCreate and
     * onUpgrade stop the open from changing the schema.
     */
    static class MigrationHelper extends SQLiteOpenHelper {
        /**
         * Opening with the old version as the helper's version makes the open call the empty
         * callbacks, never the schema code of ChipDnaDatabase. setVersion then writes the value
         * explicitly before the handle closes.
         */
        MigrationHelper(String databaseName, String key, int version, Context context)
                throws ChipDnaMobileException {
            super(context, databaseName, null, version);
            try {
                // A wrong key or an unreadable file raises SQLException here, which becomes
                // FailedToMigrate.
                SQLiteDatabase cardEaseMobileDatabase = getWritableDatabase(key);
                cardEaseMobileDatabase.setVersion(version);
                cardEaseMobileDatabase.close();
            } catch (SQLException ex) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    /**
     * Builds the path without touching the disk. Callers call exists() or delete() on the result
     * themselves.
     */
    static File getDatabaseFile(Context context) {
        File encryptedDatabaseDirectory = new File(context.getFilesDir(),
                DATA_DIRECTORY);
        return new File(encryptedDatabaseDirectory, ENCRYPTED_DATABASE_NAME);
    }

    /**
     * Copies a database written in SQLCipher 3 format into a new SQLCipher 4 file under the same
     * key. The user_version is copied explicitly because sqlcipher_export leaves it at 0.
     */
    private static void migrateToSqlCipher4(File from, File to, String key)
        throws ChipDnaMobileException {

        try {
            // Opened read-write because the attached target is written through this same handle.
            SQLiteDatabase v3Database = SQLiteDatabase.openDatabase(
                    from.getPath(),
                    key,
                    null,
                    SQLiteDatabase.OPEN_READWRITE,
                    new SQLiteDatabaseHook() {
                        @Override
                        public void preKey(SQLiteDatabase database) {

                        }

                        @Override
                        public void postKey(SQLiteDatabase database) {

                            // Set after keying so the source is read with version 3 settings. The
                            // attached target keeps the library defaults, which is what produces
                            // the version 4 format.
                            database.rawExecSQL("PRAGMA cipher_compatibility = 3");
                        }
                    });

            // The outer try closes the source handle on every path. The inner one turns file
            // creation failures into FailedToMigrate.
            try {
            try {
                if (!to.createNewFile()) {
                    Timber.w("Failed to create database v4 file.");
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
                }
            } catch (IOException ex) {
                Timber.w(ex, "Failed to create database v4 file.");
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
            }

            // Attached under the same key, so the new file later opens with the key the
            // constructor receives.
            v3Database.execSQL("ATTACH DATABASE ? AS sqlcipher4 KEY ?;", new Object[]{
                    to.getPath(),
                    key
            });
            v3Database.rawExecSQL("SELECT sqlcipher_export('sqlcipher4');");

            // getVersion reads the main database's user_version, which is the SQLCipher 3 source,
            // not the attached copy.
            int databaseVersion = v3Database.getVersion();

            v3Database.execSQL(String.format("PRAGMA sqlcipher4.user_version = %d;", databaseVersion));
            v3Database.rawExecSQL("DETACH DATABASE sqlcipher4;");
            } finally {
                v3Database.close();
            }
        } catch (SQLException ex) {
            // Any SQLException from open, attach or export ends here. A target file already
            // created stays on disk. On the next start, migrateLegacyDatabase deletes it before
            // trying again.
            Timber.w(ex, "Migration failed to database v4.");
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
        }

    }

    /**
     * Opens or creates the current database with DATABASE_VERSION, which triggers onCreate or
     * onUpgrade. A wrong key or a corrupt file surfaces as FailedToOpen.
     */
    private ChipDnaDatabase(String key, Context context) throws ChipDnaMobileException {

        // The full path from getDatabaseFile is passed as the database name, so the file under
        // DATA_DIRECTORY is the one opened or created.
        super(
                context,
                getDatabaseFile(context).getPath(),
                null,
                DATABASE_VERSION,
                new SQLiteDatabaseHook() {
                    @Override
                    public void preKey(SQLiteDatabase database) {

                    }

                    // cipher_memory_security OFF stops SQLCipher from wiping and locking the
                    // memory it allocates, for every connection opened through this helper.
                    @Override
                    public void postKey(SQLiteDatabase database) {

                        // Runs on every open after keying.
                        database.execSQL("PRAGMA cipher_memory_security = OFF;");
                    }
                }
        );
        // getWritableDatabase runs onCreate or onUpgrade first. During those callbacks this field
        // is still unassigned, which is why the upgrade code passes db explicitly.
        try {
            // Held for the life of the instance. All instance methods that take no db argument use
            // this handle.
            database = getWritableDatabase(key);
        } catch (SQLException ex) {
            // The underlying SQLException is dropped, so callers see only FailedToOpen.
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToOpen);
        }
    }

    /**
     * Throws an unchecked initialisation exception instead of returning null, so callers need no
     * null check but must have called initialise.
     */
    static synchronized ChipDnaDatabase getInstance() {

        if (!isInitialised()) {
            throw new ChipDnaMobileInitialisationException("ChipDnaMobile hasn't been initialised");
        }

        return instance;
    }

    /**
     * Closes the handle and drops the singleton, so isInitialised() reports false until
     * initialise() runs again.
     */
    static synchronized void closeInstance() {

        // A second call finds null and does nothing.
        if (instance != null) {
            // Closes the handle opened in the constructor. After this, the old instance must not
            // be used.
            instance.database.close();
            instance = null;
        }
    }

    /**
     * Builds the full current schema for a new file. Any table added here also needs a creation
     * step in onUpgrade, gated on the version it first appeared in.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Runs only for a file with no user_version yet, inside the helper's open of that file.
        Timber.i("Creating database");

        // properties holds the settings read and written through the typed accessors and the
        // upgrade steps.
        db.execSQL(
                "CREATE TABLE "+
                        TableNames.PROPERTIES_TABLE +
                        " (" +
                        NAME_COLUMN +
                        " TEXT PRIMARY KEY,"+
                        VALUE_COLUMN +
                        " TEXT" +
                        ");"
        );

        db.execSQL(
                "CREATE TABLE " +
                        TableNames.TRANSACTION_DATA_TABLE+
                        " (" +
                        NAME_COLUMN +
                        " TEXT PRIMARY KEY," +
                        VALUE_COLUMN +
                        " TEXT" +
                        ");"
        );

        // value is declared BLOB here and TEXT elsewhere. TEXT affinity turns bound numbers into
        // their text, while BLOB affinity keeps each value as bound.
        db.execSQL(
                "CREATE TABLE " +
                        TableNames.TRANSACTION_DETAILS_TABLE +
                        " ("+
                        NAME_COLUMN +
                        " TEXT PRIMARY KEY," +
                        VALUE_COLUMN +
                        " BLOB" +
                        ");"
        );

        // Same columns as the files table built in onUpgrade. The two definitions must change
        // together, or new and upgraded files would differ.
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE ");
        sb.append(TableNames.FILES_TABLE);
        sb.append(" ( ");
        sb.append(FILE_IDENTIFIER_COLUMN);
        sb.append(" TEXT PRIMARY KEY, ");
        sb.append(VERSION_COLUMN);
        sb.append(" TEXT , ");
        sb.append(DATA_COLUMN);
        sb.append(" BLOB , ");
        sb.append(FILENAME_COLUMN);
        sb.append(" TEXT , ");
        sb.append(FILE_CATEGORY_COLUMN);
        sb.append(" TEXT , ");
        sb.append(PINPAD_TYPE_COLUMN);
        sb.append(" TEXT ); ");

        db.execSQL(sb.toString());

        // Same layout as properties. onUpgrade drops and rebuilds it on every upgrade.
        db.execSQL(
                "CREATE TABLE "+
                        TableNames.TMS_PROPERTIES_TABLE +
                        " (" +
                        NAME_COLUMN +
                        " TEXT PRIMARY KEY,"+
                        VALUE_COLUMN +
                        " TEXT" +
                        ");"
        );

        // Kept in the new schema because the offline record migration reads from it. New rows go
        // to offline_queue.
        db.execSQL(
                "CREATE TABLE " +
                        TableNames.OFFLINE_RECORDS_TABLE + " (" +
                        OfflineRecordColumns.GUID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        OfflineRecordColumns.DATE_AND_TIME_COLUMN + " TEXT," +
                        OfflineRecordColumns.LAST_RETRY_DATE_AND_TIME_COLUMN + " TEXT," +
                        OfflineRecordColumns.SERVER_URL_COLUMN + " TEXT," +
                        OfflineRecordColumns.SERVER_TIMEOUT_COLUMN + " TEXT," +
                        OfflineRecordColumns.REQUEST_XML_COLUMN + " TEXT," +
                        OfflineRecordColumns.STATE_COLUMN + " TEXT," +
                        OfflineRecordColumns.TYPE_COLUMN + " TEXT," +
                        OfflineRecordColumns.AUTH_TYPE_COLUMN + " TEXT," +
                        OfflineRecordColumns.ERROR_CODES_COLUMN + " TEXT," +
                        OfflineRecordColumns.AMOUNT_COLUMN + " TEXT," +
                        OfflineRecordColumns.GRATUITY_COLUMN + " TEXT," +
                        OfflineRecordColumns.REFERENCE_COLUMN + " TEXT," +
                        OfflineRecordColumns.LIVE_MODE_COLUMN + " TEXT," +
                        OfflineRecordColumns.SCOPE_COLUMN + " TEXT," +
                        OfflineRecordColumns.LINKED_CARD_EASE_REF_COLUMN + " TEXT" +
                        " );"
        );

        // These four tables use the same helpers as the upgrade steps, so new and upgraded files
        // get identical layouts.
        createDeviceEventRecordsTable(db);

        createTransactionRegisterTable(db);

        createFirmwarePropertiesTable(db);

        createOfflineQueueTable(db);
    }

    /**
     * Steps run in order and each is guarded by oldVersion. A database several versions behind
     * therefore passes through every later step once. Steps with no guard run on every upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Runs inside the helper's open whenever the stored version is below DATABASE_VERSION.
        // Every read and write here uses db, because the instance field is not set yet.
        Timber.i("Upgrading database");

        // IF NOT EXISTS makes these unguarded steps harmless on databases that already have the
        // tables.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS "+
                        TableNames.TRANSACTION_DATA_TABLE +
                        " (" +
                        NAME_COLUMN +
                        " TEXT PRIMARY KEY,"+
                        VALUE_COLUMN +
                        " TEXT" +
                        ");"
        );

        // Same layout as the onCreate version, with BLOB in the value column.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS "+
                        TableNames.TRANSACTION_DETAILS_TABLE +
                        " (" +
                        NAME_COLUMN +
                        " TEXT PRIMARY KEY,"+
                        VALUE_COLUMN +
                        " BLOB" +
                        ");"
        );

        // If the files table isn't present create it
        StringBuffer sb = new StringBuffer();
        // Created before the kernel step below, which writes its row into this table.
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(TableNames.FILES_TABLE);
        sb.append(" ( ");
        sb.append(FILE_IDENTIFIER_COLUMN);
        sb.append(" TEXT PRIMARY KEY, ");
        sb.append(VERSION_COLUMN);
        sb.append(" TEXT , ");
        sb.append(DATA_COLUMN);
        sb.append(" BLOB , ");
        sb.append(FILENAME_COLUMN);
        sb.append(" TEXT , ");
        sb.append(FILE_CATEGORY_COLUMN);
        sb.append(" TEXT , ");
        sb.append(PINPAD_TYPE_COLUMN);
        sb.append(" TEXT ); ");

        db.execSQL(sb.toString());

        // If the kernel is present, migrate it into the files table
        {
            // Stays null when there is no kernel row or its value is NULL. Either case skips the
            // whole move.
            String encodedKernel = null;
            // Older databases kept the kernel image as Base64 text in properties. It is moved into
            // the files table as a blob, with its version taken from lastTmsKernelVersion.
            Cursor cursor = db.rawQuery(
                    "SELECT value FROM properties WHERE name=?",
                    new String[]{
                            "kernel"
                    }
            );
            // Reads only the first row. name is the primary key, so there is at most one.
            if (cursor != null && cursor.moveToFirst()) {
                encodedKernel = cursor.getString(0);
            }
            if (cursor != null) {
                cursor.close();
            }

            if (encodedKernel != null) {
                // Stays null when there is no version row. The files row then gets a NULL version,
                // and getFileName or getFileData called with a non-null version will not find it.
                String lastTmsKernelVersion = null;

                cursor = db.rawQuery(
                        "SELECT value FROM properties WHERE name=?",
                        new String[]{
                                "lastTmsKernelVersion"
                        }
                );
                if (cursor != null && cursor.moveToFirst()) {
                    lastTmsKernelVersion = cursor.getString(0);
                }
                if (cursor != null) {
                    cursor.close();
                }

                // Assigned on both paths below. A decode failure sets it to null, which skips the
                // insert.
                byte[] kernelBytes;
                try {
                    // The second argument is a Base64 option flag.
                    kernelBytes = Base64.decode(encodedKernel, 4);
                } catch (IOException ex) {

                    // If the kernel cannot be decoded, the stored version is blanked and the
                    // kernel property removed. No files row is written, and the later upgrade
                    // steps still run.
                    db.execSQL(
                            "REPLACE INTO properties (name,value) VALUES (?,?);", new Object[]{
                                    "lastTmsKernelVersion",
                                    ""
                            }
                    );

                    db.delete("properties", "name=?", new String[]{"kernel"});
                    // Null here skips the insert below. The properties already reflect the
                    // failure.
                    kernelBytes = null;
                }

                // Null only after the decode failure above.
                if (kernelBytes != null) {
                ContentValues cv = new ContentValues();

                // Fixed identifier, file name, category and pin pad type. Callers must pass these
                // same values to getFileData, fileExists or getFileName to find the moved kernel.
                cv.put(FILE_IDENTIFIER_COLUMN, "kernel");
                cv.put(VERSION_COLUMN, lastTmsKernelVersion);
                cv.put(DATA_COLUMN, kernelBytes);
                cv.put(FILENAME_COLUMN, "f:\\boot");
                cv.put(FILE_CATEGORY_COLUMN, ChipDnaMobileProperties.FileCategory.Software.toString());
                cv.put(PINPAD_TYPE_COLUMN, "THYRON");

                // Unlike execSQL, replaceOrThrow throws on failure. The exception leaves
                // onUpgrade, so the upgrade does not finish.
                db.replaceOrThrow(
                        TableNames.FILES_TABLE,
                        null,
                        cv);

                // The kernel property is removed only after the files row is written. If
                // replaceOrThrow throws first, the source value is kept.
                db.delete("properties", "name=?", new String[]{"kernel"});
                }
            }
        }

        // The tms_properties table is dropped and recreated on every upgrade, so any TMS property
        // stored there before the upgrade is lost.
        db.execSQL("DROP TABLE IF EXISTS tms_properties");
        // Plain CREATE works here only because the DROP just before removed any existing table.
        db.execSQL(
                "CREATE TABLE "+
                        TableNames.TMS_PROPERTIES_TABLE +
                        " (" +
                        NAME_COLUMN +
                        " TEXT PRIMARY KEY,"+
                        VALUE_COLUMN +
                        " TEXT" +
                        ");"
        );

        // On version 5 and earlier the offline records table is created without the gratuity,
        // auth_type, scope or linked_card_ease_ref columns. Later steps add auth_type, scope and
        // linked_card_ease_ref. Gratuity is added only when oldVersion is exactly 6.
        if (oldVersion <= 5) {
            // Plain CREATE, so a file at version 5 or earlier must not already contain
            // offline_records or this statement throws.
            db.execSQL(
                    "CREATE TABLE " +
                            TableNames.OFFLINE_RECORDS_TABLE + " (" +
                            OfflineRecordColumns.GUID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                            OfflineRecordColumns.DATE_AND_TIME_COLUMN + " TEXT," +
                            OfflineRecordColumns.LAST_RETRY_DATE_AND_TIME_COLUMN + " TEXT," +
                            OfflineRecordColumns.SERVER_URL_COLUMN + " TEXT," +
                            OfflineRecordColumns.SERVER_TIMEOUT_COLUMN + " TEXT," +
                            OfflineRecordColumns.REQUEST_XML_COLUMN + " TEXT," +
                            OfflineRecordColumns.STATE_COLUMN + " TEXT," +
                            OfflineRecordColumns.TYPE_COLUMN + " TEXT," +
                            OfflineRecordColumns.ERROR_CODES_COLUMN + " TEXT," +
                            OfflineRecordColumns.AMOUNT_COLUMN + " TEXT," +
                            OfflineRecordColumns.GRATUITY_COLUMN + " TEXT," +
                            OfflineRecordColumns.REFERENCE_COLUMN + " TEXT," +
                            OfflineRecordColumns.LIVE_MODE_COLUMN + " TEXT" +
                            ");"
            );
        }

        // Gratuity was added after version 6
        if (oldVersion == 6) {

            // add the gratuity column
            db.execSQL(
                    "ALTER TABLE " +
                            TableNames.OFFLINE_RECORDS_TABLE +
                            " ADD " +
                            OfflineRecordColumns.GRATUITY_COLUMN +
                            " TEXT AFTER " +
                            OfflineRecordColumns.AMOUNT_COLUMN +
                            ";"
            );

            // set gratuity to 0 for every record
            ContentValues values = new ContentValues();

            values.put(
                    OfflineRecordColumns.GRATUITY_COLUMN,
                    "0"
            );

            // With no where clause, the update reaches every row.
            db.update(
                    TableNames.OFFLINE_RECORDS_TABLE,
                    values,
                    null,
                    null
            );
        }

        // migrate the signature properties
        if (oldVersion <= 7){

            // Used here only as a holder of an int flags field that the four checks below OR bits
            // into.
            SignatureFlags refundFlags = new SignatureFlags();

            String iccRefundSignatureCheckRequired =
                    readString(db, TableNames.PROPERTIES_TABLE, "iccRefundSignatureCheckRequired", null);
            // The key is tested for presence by reading it with a null default. A database that
            // never stored it keeps its defaults and is left untouched.
            if (iccRefundSignatureCheckRequired != null) {
                // Bits: ICC refund 1, swipe refund 2, contactless ICC 4, contactless magstripe 8.
                // For example, only ICC and contactless ICC stored as 1 gives 1 | 4 = 5.
                if (readBoolean(db, TableNames.PROPERTIES_TABLE,"iccRefundSignatureCheckRequired", false)) {
                    refundFlags.flags = refundFlags.flags | 1;
                }
                // Missing keys default to false here. Only a stored 1 sets a bit.
                if (readBoolean(db, TableNames.PROPERTIES_TABLE,"swipeRefundSignatureCheckRequired", false)) {
                    refundFlags.flags = refundFlags.flags | 2;
                }
                if (readBoolean(db, TableNames.PROPERTIES_TABLE,"contactlessIccSignatureCheckRequired", false)) {
                    refundFlags.flags = refundFlags.flags | 4;
                }
                if (readBoolean(db, TableNames.PROPERTIES_TABLE,"contactlessMagstripeSignatureCheckRequired", false)) {
                    refundFlags.flags = refundFlags.flags | 8;
                }

                // The old keys are deleted only after the packed value is written. On a write
                // failure the originals remain.
                try {
                    // Bound as an int, so it is stored as its decimal text. REPLACE overwrites any
                    // refundSignatureCheckRequired row already present.
                    setIntProperty(db, TableNames.PROPERTIES_TABLE, "refundSignatureCheckRequired", refundFlags.flags);

                    db.delete(TableNames.PROPERTIES_TABLE, "name=?", new String[]{"iccRefundSignatureCheckRequired"});
                    db.delete(TableNames.PROPERTIES_TABLE, "name=?", new String[]{"swipeRefundSignatureCheckRequired"});
                    db.delete(TableNames.PROPERTIES_TABLE, "name=?", new String[]{"contactlessIccSignatureCheckRequired"});
                    db.delete(TableNames.PROPERTIES_TABLE, "name=?", new String[]{"contactlessMagstripeSignatureCheckRequired"});
                } catch (ChipDnaMobileException e) {
                    Timber.w(e, "Failed to save migrated to TMS property SignatureCheckRequired");
                }
            }

            // Same packing for card input capability: EMV 1, magstripe 2, contactless EMV 4,
            // contactless magstripe 8. EMV and magstripe default to on. For example, an empty set
            // of stored flags still gives 3.
            SignatureFlags cardDataFlags = new SignatureFlags();

            // Only the presence of emvEnabled gates the whole block. The other three keys may be
            // missing, and then they take their defaults.
            String emvEnabled = readString(db, TableNames.PROPERTIES_TABLE, "emvEnabled", null);
            if (emvEnabled != null) {
                if (readBoolean(db, TableNames.PROPERTIES_TABLE, "emvEnabled", true)) {
                    cardDataFlags.flags = cardDataFlags.flags | 1;
                }
                // A missing magstripeEnabled counts as enabled. A stored value other than 1 clears
                // the bit.
                if (readBoolean(db, TableNames.PROPERTIES_TABLE, "magstripeEnabled", true)) {
                    cardDataFlags.flags = cardDataFlags.flags | 2;
                }
                if (readBoolean(db, TableNames.PROPERTIES_TABLE, "contactlessEmvEnabled", false)) {
                    cardDataFlags.flags = cardDataFlags.flags | 4;
                }
                if (readBoolean(db, TableNames.PROPERTIES_TABLE, "contactlessMagstripeEnabled", false)) {
                    cardDataFlags.flags = cardDataFlags.flags | 8;
                }

                try {
                    // Same REPLACE path as the refund flags. The old keys go only after this write
                    // succeeds.
                    setIntProperty(db, TableNames.PROPERTIES_TABLE, "cardDataInputCapability", cardDataFlags.flags);

                    db.delete(TableNames.PROPERTIES_TABLE, "name=?", new String[]{"emvEnabled"});
                    db.delete(TableNames.PROPERTIES_TABLE, "name=?", new String[]{"magstripeEnabled"});
                    db.delete(TableNames.PROPERTIES_TABLE, "name=?", new String[]{"contactlessEmvEnabled"});
                    db.delete(TableNames.PROPERTIES_TABLE, "name=?", new String[]{"contactlessMagstripeEnabled"});
                } catch (ChipDnaMobileException e) {
                    Timber.w(e, "Failed to save migrated to TMS property CardDataInputCapability");
                }

            }
        }

        // Later reads parse auth_type with valueOf, so every existing row must hold a valid name
        // once this step ends.
        if (oldVersion <= 9) {

            db.execSQL(
                    "ALTER TABLE " +
                            TableNames.OFFLINE_RECORDS_TABLE +
                            " ADD " +
                            OfflineRecordColumns.AUTH_TYPE_COLUMN +
                            " TEXT AFTER " +
                            OfflineRecordColumns.TYPE_COLUMN
            );

            // Existing rows get EMPTY because the new column starts out null. readOfflineRecords
            // would fail parsing a null auth type.
            db.execSQL(
                    "UPDATE " +
                        TableNames.OFFLINE_RECORDS_TABLE +
                        " SET " +
                        OfflineRecordColumns.AUTH_TYPE_COLUMN +
                        "=?",
                    new Object[] {
                            OfflineTransactionRecord.AuthType.EMPTY.name()
                    }
            );

            // set authType to EMPTY for every record
            ContentValues values = new ContentValues();

            values.put(
                    OfflineRecordColumns.AUTH_TYPE_COLUMN,
                    OfflineTransactionRecord.AuthType.EMPTY.name()
            );

            db.update(
                    TableNames.OFFLINE_RECORDS_TABLE,
                    values,
                    null,
                    null
            );
        }

        // These writes go into the tms_properties table that was just rebuilt empty earlier in
        // this same upgrade.
        if (oldVersion <= 10) {

            // Removed outright, with no key written in its place. The two flags below bind Java
            // true, which the TEXT column keeps as 1, the form readBoolean accepts.
            db.delete(TableNames.PROPERTIES_TABLE, "name=?", new String[]{"rkiKeyAvailable"});

            // Mark the TMS config for a full update
            db.execSQL(
                    "REPLACE INTO "+
                            TableNames.TMS_PROPERTIES_TABLE +
                            " (" +
                            NAME_COLUMN +
                            ","+
                            VALUE_COLUMN +
                            ") VALUES (?,?);",
                    new Object[]{
                            "requireFullConfigUpdate",
                            true
                    }
            );

            // Mark the TMS config as needing update
            db.execSQL(
                    "REPLACE INTO "+
                            TableNames.TMS_PROPERTIES_TABLE +
                            " (" +
                            NAME_COLUMN +
                            ","+
                            VALUE_COLUMN +
                            ") VALUES (?,?);",
                    new Object[]{
                            "configUpdateRequired",
                            true
                    }
            );
        }

        // The default 300 is used when the key is missing. Only a stored -1 is rewritten to 300;
        // any other value is kept.
        if (oldVersion <= 11) {
            // set the pin pad connection timeout to 300 if the stored value is -1
            int pinPadConnectionTimeout =
                    readInt(TableNames.PROPERTIES_TABLE, "pinPadConnectionTimeout", 300, db);

            // Only an exact -1 triggers the rewrite. A missing row reads as the default 300 and
            // stays absent.
            if (pinPadConnectionTimeout == -1) {
                // Written through the upgrade handle. On failure the stored -1 stays and the
                // upgrade carries on.
                try {
                    setIntProperty(
                            db,
                            TableNames.PROPERTIES_TABLE,
                            "pinPadConnectionTimeout",
                            300
                    );
                } catch (ChipDnaMobileException e) {
                    Timber.w(e, "Failed to save migrated to TMS property PinPadConnectionTimeout");
                }
            }
        }

        // Scope and the linked reference are added together here. Both later readers expect a
        // non-null scope.
        if (oldVersion <= 12) {

            db.execSQL(
                    "ALTER TABLE " +
                            TableNames.OFFLINE_RECORDS_TABLE +
                            " ADD " +
                            OfflineRecordColumns.SCOPE_COLUMN +
                            " TEXT AFTER " +
                            OfflineRecordColumns.LIVE_MODE_COLUMN

            );

            // Existing rows are set to PUBLIC because readOfflineRecords parses scope with
            // Enum.valueOf, which throws on null.
            ContentValues values = new ContentValues();

            values.put(
                    OfflineRecordColumns.SCOPE_COLUMN,
                    OfflineTransactionRecord.Scope.PUBLIC.name()
            );

            // No where clause. The column was just added, so every row starts null and all rows
            // become PUBLIC.
            db.update(
                    TableNames.OFFLINE_RECORDS_TABLE,
                    values,
                    null,
                    null
            );

            // Cleared so the scope value is not written again by the state updates below, which
            // reuse this object.
            values.clear();

            db.execSQL(
                    "ALTER TABLE " +
                            TableNames.OFFLINE_RECORDS_TABLE +
                            " ADD " +
                            OfflineRecordColumns.LINKED_CARD_EASE_REF_COLUMN +
                            " TEXT AFTER " +
                            OfflineRecordColumns.SCOPE_COLUMN
            );

            // States and auth types were stored as single letters in older rows and are mapped to
            // enum names here. The same ContentValues is reused, and each put replaces the
            // previous value.
            values.put(OfflineRecordColumns.STATE_COLUMN, OfflineRequest.CEMOfflineRequestState.Pending.toString());
            // Each update matches only rows still holding the old letter, so rows already mapped
            // are not touched again.
            db.update(TableNames.OFFLINE_RECORDS_TABLE, values, String.format("%s=?", OfflineRecordColumns.STATE_COLUMN), new String[]{"a"});

            values.put(OfflineRecordColumns.STATE_COLUMN, OfflineRequest.CEMOfflineRequestState.Failed.toString());
            db.update(TableNames.OFFLINE_RECORDS_TABLE, values, String.format("%s=?", OfflineRecordColumns.STATE_COLUMN), new String[]{"b"});

            // Cleared so the state value is not reapplied by the auth type updates, which reuse
            // the same object.
            values.clear();

            values.put(OfflineRecordColumns.AUTH_TYPE_COLUMN, OfflineTransactionRecord.AuthType.EMPTY.name());
            db.update(TableNames.OFFLINE_RECORDS_TABLE, values, String.format("%s=?", OfflineRecordColumns.AUTH_TYPE_COLUMN), new String[]{"a"});

            values.put(OfflineRecordColumns.AUTH_TYPE_COLUMN, OfflineTransactionRecord.AuthType.OFFLINE.name());
            db.update(TableNames.OFFLINE_RECORDS_TABLE, values, String.format("%s=?", OfflineRecordColumns.AUTH_TYPE_COLUMN), new String[]{"b"});

            values.put(OfflineRecordColumns.AUTH_TYPE_COLUMN, OfflineTransactionRecord.AuthType.VOICE_REFERRAL.name());
            db.update(TableNames.OFFLINE_RECORDS_TABLE, values, String.format("%s=?", OfflineRecordColumns.AUTH_TYPE_COLUMN), new String[]{"c"});

            values.put(OfflineRecordColumns.AUTH_TYPE_COLUMN, OfflineTransactionRecord.AuthType.DEFERRED_AUTH.name());
            db.update(TableNames.OFFLINE_RECORDS_TABLE, values, String.format("%s=?", OfflineRecordColumns.AUTH_TYPE_COLUMN), new String[]{"d"});

            values.clear();
        }

        // Files from version 13 or earlier lack device_event_records. Newer ones get it from
        // onCreate.
        if (oldVersion <= 13) {
            // Plain CREATE, so this step assumes the table is not there yet.
            createDeviceEventRecordsTable(db);
        }

        // Remove confirmed transactions from offline records
        // and reset expired failed records
        if (oldVersion <= 14) {

            // Versions 13 and 14 already had the scope column, but rows may hold null. Those rows
            // are set to PUBLIC for the same parsing reason.
            if (oldVersion > 12) {
                // Rows that already have a scope are untouched. Only those matching IS NULL
                // change.
                ContentValues values = new ContentValues();

                values.put(OfflineRecordColumns.SCOPE_COLUMN,
                        OfflineTransactionRecord.Scope.PUBLIC.name());

                // The IS NULL clause has no placeholders, so an empty argument array is passed.
                db.update(TableNames.OFFLINE_RECORDS_TABLE,
                        values, String.format("%s IS NULL", OfflineRecordColumns.SCOPE_COLUMN), new String[]{});
            }

            // Runs for every version up to 14, after the scope fix above, so the rows it keeps can
            // be parsed later.
            removeConfirmedRecords(db);

            // Reset the expired records
            if (oldVersion == 14) {
                // Only a file exactly at version 14 gets this reset. Older files skip it.
                resetExpiredRefundRecords(db);
            }
        }

        // Moves the old offline data into the queue and register tables. encodeErrorCodes must run
        // before migrateOfflineRecords so the copied error strings are already in the new format.
        if (oldVersion <= 15) {

            // Uses the old integer lists, so it must run before anything else reads error_codes in
            // the new format.
            encodeErrorCodes(db);

            // Plain CREATE. These tables first appear in this step, and onCreate builds them for
            // new files.
            createTransactionRegisterTable(db);
            createOfflineQueueTable(db);

            // Copies through the upgrade handle. A ChipDnaMobileException is logged inside, and
            // the upgrade continues.
            migrateOfflineRecords(db);

            // Runs even when the record copy above failed, because that method catches its own
            // ChipDnaMobileException.
            migrateTerminalSettings(db);
        }

        // New files get the firmware table from onCreate. Older files get it here.
        if (oldVersion <= 21) {
            createFirmwarePropertiesTable(db);
        }
    }

    /**
     * Copies the live or test credentials, chosen by the liveMode flag (default live), into the
     * mode-independent keys. Missing values become empty strings. All four writes sit in one
     * transaction, so a failure writes none.
     */
    private void migrateTerminalSettings(SQLiteDatabase db) {

        String cardEaseTerminalId;
        String transactionKey;
        String webMISUsername;
        String webMISPassword;

        // Chooses which of the two credential sets is copied. A stored value other than 1 selects
        // the test keys.
        boolean liveMode = readBoolean(db, TableNames.PROPERTIES_TABLE, "liveMode", true);

        // If in live mode read the live properties
        if (liveMode) {
            cardEaseTerminalId = readString(db, TableNames.PROPERTIES_TABLE, "liveCardEaseTerminalId", "");
            transactionKey = readString(db, TableNames.PROPERTIES_TABLE, "liveTransactionKey", "");
            webMISUsername = readString(db, TableNames.PROPERTIES_TABLE, "liveWebMISUsername", "");
            webMISPassword = readString(db, TableNames.PROPERTIES_TABLE, "liveWebMISPassword", "");
        } else {
            // Otherwise read the test properties
            cardEaseTerminalId = readString(db, TableNames.PROPERTIES_TABLE, "testCardEaseTerminalId", "");
            transactionKey = readString(db, TableNames.PROPERTIES_TABLE, "testTransactionKey", "");
            webMISUsername = readString(db, TableNames.PROPERTIES_TABLE, "testWebMISUsername", "");
            webMISPassword = readString(db, TableNames.PROPERTIES_TABLE, "testWebMISPassword", "");
        }

        // The begin call sits inside the try, so endTransaction in finally always pairs with it.
        try {
            db.beginTransaction();

            setStringProperty(db, TableNames.PROPERTIES_TABLE, "cardEaseTerminalId", cardEaseTerminalId);
            setStringProperty(db, TableNames.PROPERTIES_TABLE, "transactionKey", transactionKey);
            setStringProperty(db, TableNames.PROPERTIES_TABLE, "webMISUsername", webMISUsername);
            setStringProperty(db, TableNames.PROPERTIES_TABLE, "webMISPassword", webMISPassword);

            db.setTransactionSuccessful();
        } catch (ChipDnaMobileException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Failed public records whose only error is 5107 are reset to Pending with errors cleared.
     * Records retried more than 30 days (2,592,000 seconds) after their first attempt are skipped.
     * Timestamps are yyyy-MM-dd-HH-mm-ss in UTC.
     */
    private void resetExpiredRefundRecords(SQLiteDatabase db) {

        // Only rows in Failed state with PUBLIC scope are candidates. Other records keep their
        // state whatever their errors.
        Cursor cursor = db.query(
                TableNames.OFFLINE_RECORDS_TABLE,
                new String[]{
                        OfflineRecordColumns.GUID_COLUMN,
                        OfflineRecordColumns.LAST_RETRY_DATE_AND_TIME_COLUMN,
                        OfflineRecordColumns.DATE_AND_TIME_COLUMN,
                        OfflineRecordColumns.ERROR_CODES_COLUMN
                },
                String.format("%s=? AND %s=?", OfflineRecordColumns.STATE_COLUMN,
                        OfflineRecordColumns.SCOPE_COLUMN),
                new String[]{
                        OfflineRequest.CEMOfflineRequestState.Failed.toString(),
                        OfflineTransactionRecord.Scope.PUBLIC.name()
                },
                null,
                null,
                null);

        List<Integer> guidsToReset = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    // Has this recently expired?

                    String lastRetry = cursor.getString(
                            cursor.getColumnIndex(OfflineRecordColumns.LAST_RETRY_DATE_AND_TIME_COLUMN));

                    // With no last retry time, the age check is skipped and the record is treated
                    // as not expired.
                    if (lastRetry != null && lastRetry.length() > 0) {

                        try {
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            // Both dates are parsed as UTC, so the difference below is not shifted
                            // by daylight saving changes.
                            Date date = dateFormat.parse(lastRetry);
                            Date firstAttemptDate = dateFormat.parse(cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.DATE_AND_TIME_COLUMN)));

                            // Whole seconds between the first attempt and the last retry. For
                            // example, 31 days apart gives 2,678,400, above the 2,592,000 limit,
                            // so the record is skipped.
                            long durationInSeconds = (date.getTime() - firstAttemptDate.getTime()) / 1000L;

                            // In a do-while, continue jumps to the moveToNext condition, so the
                            // loop still advances past the skipped row.
                            if (durationInSeconds > (86400 * (30))) { // 30 days
                                continue;
                            }
                        } catch (ParseException ex) {
                            // if the date can't be parsed, assume the record hasn't expired
                        }
                    }

                    String errorCodes =
                            cursor.getString(cursor.getColumnIndex(
                                    OfflineRecordColumns.ERROR_CODES_COLUMN));
                    List<Integer> errors = new ArrayList<>();

                    // Assumes a non-null, comma separated list of integers. A null column or a
                    // non-numeric entry throws here. Empty pieces from a trailing comma are
                    // skipped.
                    for (String s : errorCodes.split(",")) {
                        if (s.length() > 0) {
                            errors.add(Integer.parseInt(s));
                        }
                    }

                    // Exactly one code, and it equals 5107. A list such as 5107,5029 does not
                    // qualify.
                    if (errors.size() == 1 && errors.get(0) == 5107) {
                        guidsToReset.add(cursor.getInt(cursor.getColumnIndex(OfflineRecordColumns.GUID_COLUMN)));
                    }
                }
                while (cursor.moveToNext());
            }
        }
        cursor.close();

        // Updates happen after the cursor is closed, so the query results are not changed while
        // they are being read.
        if (!guidsToReset.isEmpty()) {
            for (Integer guid : guidsToReset) {
                ContentValues values = new ContentValues();

                // The reset row becomes Pending. Its errors are cleared on the next line in the
                // same update.
                values.put(OfflineRecordColumns.STATE_COLUMN, OfflineRequest.CEMOfflineRequestState.Pending.name());
                // putNull writes SQL NULL, so the record no longer carries the 5107 code.
                values.putNull(OfflineRecordColumns.ERROR_CODES_COLUMN);

                db.update(
                        TableNames.OFFLINE_RECORDS_TABLE,
                        values,
                        String.format("%s=?", OfflineRecordColumns.GUID_COLUMN),
                        new String[]{guid.toString()}
                );
            }
        }
    }

    /**
     * Confirmation records whose error list contains 5029 are deleted. This is a substring match,
     * so a code such as 50290 would also match.
     */
    private void removeConfirmedRecords(SQLiteDatabase db) {
        // Guids are collected first and deleted after the cursor closes, so no row is removed
        // while the query is still being read.
        List<Integer> guids = new ArrayList<>();

        // Only confirmation types are considered. Other record types are kept whatever their error
        // list holds.
        Cursor cursor = db.query(TableNames.OFFLINE_RECORDS_TABLE,
                new String[]{OfflineRecordColumns.GUID_COLUMN, OfflineRecordColumns.ERROR_CODES_COLUMN},
                String.format("%s=? OR %s=?", OfflineRecordColumns.TYPE_COLUMN, OfflineRecordColumns.TYPE_COLUMN),
                new String[]{"SaleConf", "RefundConf"},
                null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    String errors = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.ERROR_CODES_COLUMN));

                    if (errors != null && errors.contains("5029")) {
                        guids.add(cursor.getInt(cursor.getColumnIndex(OfflineRecordColumns.GUID_COLUMN)));
                    }
                }
                while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }


        // Each delete runs on its own. A failure is logged, and the remaining guids are still
        // tried.
        if (!guids.isEmpty()) {
            for (Integer g : guids) {
                try {
                    // Passes the upgrade handle, because the instance field is not assigned while
                    // onUpgrade runs.
                    deleteOfflineRecord(g, db);
                } catch (ChipDnaMobileException ex) {
                    Timber.w(ex, "Failed to remove already confirmed record");
                }
            }
        }
    }


    /**
     * Throws only when delete returns -1. Deleting a guid that does not exist removes zero rows
     * and does not throw.
     */
    void deleteOfflineRecord(int guid, SQLiteDatabase db) throws ChipDnaMobileException {

        // The guid is bound as text. SQLite converts it through the integer key's affinity before
        // comparing.
        if (db.delete(
                TableNames.OFFLINE_RECORDS_TABLE,
                OfflineRecordColumns.GUID_COLUMN + "=?",
                new String[]
                        {guid + ""}) == -1)
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
    }

    /**
     * Copies offline_records into the register and queue tables, then reads device_event_records.
     * A ChipDnaMobileException from either step is logged and the upgrade goes on, but exceptions
     * of other types, such as parse failures in the readers, still leave onUpgrade.
     */
    private void migrateOfflineRecords(SQLiteDatabase db){
        List<OfflineTransactionRecord> offlineRecords;
        List<DeviceEventEntry> deviceEventRecords;

        try {
            // Every row is parsed before any insert, so a single row that fails to parse stops the
            // whole copy.
            offlineRecords = readOfflineRecords(db);
            // An empty table skips the insert and its transaction.
            if (!offlineRecords.isEmpty()) {
                insertMigratedTransactions(db,offlineRecords);
            }

            // Read even when the offline copy found no rows.
            deviceEventRecords = readDeviceEventRecords(db);
            if (!deviceEventRecords.isEmpty()) {
                insertMigratedDeviceEvents(db, deviceEventRecords);
            }
        } catch (ChipDnaMobileException ex){
            Timber.w(ex, "Failed data migration To TransactionRegister/TransactionQeueu");
        }
    }

    /**
     * All records go in within one transaction. A failed insert throws, and endTransaction then
     * rolls back every row written so far.
     */
    private void insertMigratedTransactions(SQLiteDatabase db, List<OfflineTransactionRecord>  offlineRecords)
        throws ChipDnaMobileException{
        try{
            db.beginTransaction();

            for(OfflineTransactionRecord record: offlineRecords){
                ContentValues values;

                // Stays 0 for recovery voids, which also leave register_id out of their queue row.
                long registerId = 0;
                String userReference = null;

                // Recovery voids get no register row. Their queue entry has no register_id and no
                // user_reference.
                if(record.getRequestType() != CCInternalOfflineRequestType.RecoveryVoid){
                    values = new ContentValues();

                    // A reference that is null or only whitespace adds no prefix, so the user
                    // reference then starts with the fixed migration text.
                    String oldRef = record.getReference() != null && record.getReference().trim().length() > 0 ?
                            record.getReference() + "_" : "";
                    // The user reference is the old reference plus "_" (when non-blank) plus a
                    // millisecond timestamp. For example, "INV1" gives
                    // "INV1_ChipDnaMobileMigration_1700000000000". Two records in the same
                    // millisecond with the same reference get the same value.
                    userReference = String.format("%sChipDnaMobileMigration_%d", oldRef, new Date().getTime());

                    values.put(TransactionRegisterColumns.USER_REFERENCE_COLUMN, userReference);
                    values.put(TransactionRegisterColumns.AMOUNT_COLUMN, record.getAmount());
                    values.put(TransactionRegisterColumns.GRATUITY_COLUMN, record.getGratuity());
                    // The record's live mode flag picks the environment text, LIVE or STAGING.
                    values.put(TransactionRegisterColumns.ENVIRONMENT_COLUMN, record.isLiveMode() ? "LIVE" : "STAGING");
                    values.put(TransactionRegisterColumns.DATE_TIME_COLUMN, record.getDateTime());

                    // A request type outside these six cases leaves transaction_type out of the
                    // values, so that column stays NULL.
                    switch (record.getRequestType()){
                        case Sale:
                        case SaleConf:
                        case SaleVoid:
                            values.put(TransactionRegisterColumns.TRANSACTION_TYPE_COLUMN, String.valueOf(TransactionRegisterEntry.TransactionType.Sale));
                            break;
                        case Refund:
                        case RefundConf:
                        case RefundVoid:
                            values.put(TransactionRegisterColumns.TRANSACTION_TYPE_COLUMN, String.valueOf(TransactionRegisterEntry.TransactionType.Refund));
                            break;
                    }

                    // Pending old records are registered as Confirmed and Failed ones as
                    // Authorised. Every migrated row is stored with result Approved and not
                    // closed.
                    if(record.getState() == OfflineRequest.CEMOfflineRequestState.Pending){
                        values.put(TransactionRegisterColumns.STATE_COLUMN, String.valueOf(TransactionRegisterEntry.TransactionState.Confirmed));
                    } else if(record.getState() == OfflineRequest.CEMOfflineRequestState.Failed){
                        values.put(TransactionRegisterColumns.STATE_COLUMN, String.valueOf(TransactionRegisterEntry.TransactionState.Authorised));
                    } else {
                        values.put(TransactionRegisterColumns.STATE_COLUMN, String.valueOf(TransactionRegisterEntry.TransactionState.Unknown));
                    }

                    values.put(TransactionRegisterColumns.RESULT_COLUMN, String.valueOf(TransactionResultEnum.Approved));

                    // false binds as 0, which the TEXT column stores as the text 0, so the row
                    // reads back as not closed.
                    values.put(TransactionRegisterColumns.CLOSED_COLUMN, false);

                    // The new row id becomes the queue entry's register_id, which links the two
                    // tables.
                    registerId = db.insert(TableNames.TRANSACTION_REGISTER_TABLE, null, values);

                    if (registerId == -1)
                        throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
                }

                values = new ContentValues();

                values.put(OfflineQueueColumns.DATE_TIME_COLUMN, record.getDateTime());
                values.put(OfflineQueueColumns.LAST_RETRY_COLUMN, record.getLastRetry());
                values.put(OfflineQueueColumns.SERVER_URL_COLUMN, record.serverUrl);
                values.put(OfflineQueueColumns.SERVER_TIMEOUT_COLUMN, record.serverTimeout);
                values.put(OfflineQueueColumns.REQUEST_XML_COLUMN, record.requestXml);
                // State keeps the old CEMOfflineRequestState text. Queue readers parse it as
                // OfflineQueueEntry.OfflineRequestState, so both enums must share these names for
                // migrated rows to load.
                values.put(OfflineQueueColumns.STATE_COLUMN, String.valueOf(record.getState()));
                values.put(OfflineQueueColumns.ERRORS_COLUMN, record.getErrors());

                // Recovery voids carry no user reference, so the totals join on user_reference
                // never reaches them.
                if(userReference != null){
                    values.put(OfflineQueueColumns.USER_REFERENCE_COLUMN, userReference);
                }

                // Non-public scope maps to RecoveryVoid. Public records map by auth type first,
                // then by request type, with Offline as the fallback.
                if(record.getScope() == OfflineTransactionRecord.Scope.PUBLIC){
                    if(record.getAuthType() == OfflineTransactionRecord.AuthType.DEFERRED_AUTH){
                        values.put(OfflineQueueColumns.TYPE_COLUMN, String.valueOf(OfflineRequest.OfflineRequestType.DeferredAuth));
                    } else if(record.getAuthType() == OfflineTransactionRecord.AuthType.VOICE_REFERRAL){
                        values.put(OfflineQueueColumns.TYPE_COLUMN, String.valueOf(OfflineRequest.OfflineRequestType.VoiceReferral));
                    } else {
                        // Confirmation types map to Conf and void types to Void, for sales and
                        // refunds alike. A plain Sale falls through to Offline.
                        if(record.getRequestType() == CCInternalOfflineRequestType.SaleConf || record.getRequestType() == CCInternalOfflineRequestType.RefundConf){
                            values.put(OfflineQueueColumns.TYPE_COLUMN, String.valueOf(OfflineRequest.OfflineRequestType.Conf));
                        } else if (record.getRequestType() == CCInternalOfflineRequestType.SaleVoid || record.getRequestType() == CCInternalOfflineRequestType.RefundVoid){
                            values.put(OfflineQueueColumns.TYPE_COLUMN, String.valueOf(OfflineRequest.OfflineRequestType.Void));
                        } else if (record.getRequestType() == CCInternalOfflineRequestType.Refund){
                            values.put(OfflineQueueColumns.TYPE_COLUMN, String.valueOf(OfflineRequest.OfflineRequestType.Refund));
                        } else {

                            values.put(OfflineQueueColumns.TYPE_COLUMN, String.valueOf(OfflineRequest.OfflineRequestType.Offline));
                        }
                    }
                } else {
                    values.put(OfflineQueueColumns.TYPE_COLUMN, String.valueOf(OfflineRequest.OfflineRequestType.RecoveryVoid));
                }

                // For recovery voids, register_id is left out, so the column stays NULL.
                if(record.getRequestType() != CCInternalOfflineRequestType.RecoveryVoid){
                    values.put(OfflineQueueColumns.REGISTER_ID_COLUMN, registerId);
                }

                if (db.insert(TableNames.OFFLINE_QUEUE_TABLE, null, values) == -1)
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds queue values for each device event but never inserts them, so device events are not
     * carried into offline_queue.
     */
    private void insertMigratedDeviceEvents(SQLiteDatabase db, List<DeviceEventEntry> deviceEventRecords){
        try{
            db.beginTransaction();

            for(DeviceEventEntry record: deviceEventRecords){
                // the values are built but not written to the offline queue
                ContentValues values = new ContentValues();

                values.put(OfflineQueueColumns.DATE_TIME_COLUMN, record.getDateTime());
                values.put(OfflineQueueColumns.LAST_RETRY_COLUMN, record.getLastRetry());
                values.put(OfflineQueueColumns.SERVER_URL_COLUMN, record.serverUrl);
                values.put(OfflineQueueColumns.SERVER_TIMEOUT_COLUMN, record.serverTimeout);
                values.put(OfflineQueueColumns.REQUEST_XML_COLUMN, record.requestXml);
                values.put(OfflineQueueColumns.STATE_COLUMN, String.valueOf(record.getState()));
                values.put(OfflineQueueColumns.ERRORS_COLUMN, record.getErrors());
                values.put(OfflineQueueColumns.TYPE_COLUMN, String.valueOf(OfflineRequest.OfflineRequestType.DeviceEvent));
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Columns of offline_queue. register_id links an entry to a transaction_register id.
     * user_reference is the key that the totals and counts join on.
     */
    private class OfflineQueueColumns{
        private static final String ID_COLUMN = "id";
        private static final String USER_REFERENCE_COLUMN = "user_reference";
        private static final String DATE_TIME_COLUMN = "date_time";
        private static final String LAST_RETRY_COLUMN = "last_retry";
        private static final String SERVER_URL_COLUMN = "server_url";
        private static final String SERVER_TIMEOUT_COLUMN = "server_timeout";
        private static final String REQUEST_XML_COLUMN = "request_xml";
        private static final String STATE_COLUMN = "state";
        /**
         * Text from OfflineQueueEntry.getErrorsString. It is NULL when the entry has no errors.
         */
        private static final String ERRORS_COLUMN = "errors";
        private static final String TYPE_COLUMN = "type";
        /**
         * INTEGER column. It stays NULL for recovery voids copied by the migration.
         */
        private static final String REGISTER_ID_COLUMN = "register_id";
    }

    /**
     * Plain CREATE, called from onCreate and the version 15 step. Calling it twice on one file
     * throws.
     */
    private void createOfflineQueueTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE "+ TableNames.OFFLINE_QUEUE_TABLE+" (" +
                        OfflineQueueColumns.ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        OfflineQueueColumns.DATE_TIME_COLUMN + " TEXT,"+
                        OfflineQueueColumns.LAST_RETRY_COLUMN + " TEXT,"+
                        OfflineQueueColumns.SERVER_URL_COLUMN + " TEXT,"+
                        OfflineQueueColumns.SERVER_TIMEOUT_COLUMN + " TEXT,"+
                        OfflineQueueColumns.REQUEST_XML_COLUMN + " TEXT,"+
                        OfflineQueueColumns.STATE_COLUMN + " TEXT,"+
                        OfflineQueueColumns.ERRORS_COLUMN + " TEXT,"+
                        OfflineQueueColumns.TYPE_COLUMN + " TEXT,"+
                        OfflineQueueColumns.REGISTER_ID_COLUMN + " INTEGER,"+
                        OfflineQueueColumns.USER_REFERENCE_COLUMN + " TEXT" +
                        ");"
        );
    }

    /**
     * Shared by onCreate and the version 15 step, so both paths get the same columns in the same
     * order.
     */
    private void createTransactionRegisterTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + TableNames.TRANSACTION_REGISTER_TABLE + " (" +
                        TransactionRegisterColumns.ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        TransactionRegisterColumns.USER_REFERENCE_COLUMN + " TEXT,"+
                        TransactionRegisterColumns.AMOUNT_COLUMN + " TEXT,"+
                        TransactionRegisterColumns.GRATUITY_COLUMN + " TEXT,"+
                        TransactionRegisterColumns.ENVIRONMENT_COLUMN + " TEXT,"+
                        TransactionRegisterColumns.CURRENCY_COLUMN + " TEXT,"+
                        TransactionRegisterColumns.STATE_COLUMN + " TEXT,"+
                        TransactionRegisterColumns.TRANSACTION_TYPE_COLUMN + " TEXT,"+
                        TransactionRegisterColumns.TRANSACTION_DETAILS_COLUMN + " TEXT,"+
                        TransactionRegisterColumns.COMPLETION_DATA_COLUMN + " TEXT,"+
                        TransactionRegisterColumns.RESULT_COLUMN + " TEXT,"+
                        TransactionRegisterColumns.CLOSED_COLUMN + " TEXT,"+
                        TransactionRegisterColumns.TERMINAL_ID_COLUMN + " TEXT,"+
                        TransactionRegisterColumns.TRANSACTION_KEY_COLUMN + " TEXT,"+
                        TransactionRegisterColumns.LINKED_REFUNDS_COLUMN + " TEXT,"+
                        TransactionRegisterColumns.DATE_TIME_COLUMN + " TEXT,"+
                        TransactionRegisterColumns.COMPLETION_STATE_COLUMN + " TEXT,"+
                        TransactionRegisterColumns.COMPLETION_STATE_DATE_TIME_COLUMN + " TEXT"+
                        ");"
        );
    }
    /**
     * Shared by onCreate and the version 21 step. device_id is the primary key, so each device has
     * at most one row.
     */
    private void createFirmwarePropertiesTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + TableNames.FIRMWARE_PROPERTIES_TABLE +" (" +
                        FirmwareColumns.DEVICE_ID_COLUMN + " TEXT PRIMARY KEY,"+
                        FirmwareColumns.UPDATE_AVAILABLE_DATE_COLUMN + " TEXT,"+
                        FirmwareColumns.UPDATE_REQUIRED_COLUMN + " TEXT,"+
                        FirmwareColumns.UPDATE_INCOMPLETE_COLUMN + " TEXT,"+
                        FirmwareColumns.UPDATE_COMPLETE_COLUMN + " TEXT,"+
                        FirmwareColumns.LAST_ATTEMPTED_UPDATE_TIME_COLUMN + " TEXT,"+
                        FirmwareColumns.LAST_SUCCESSFUL_UPDATE_TIME_COLUMN + " TEXT,"+
                        FirmwareColumns.FILES_TO_UPDATE_COLUMN + " TEXT,"+
                        FirmwareColumns.TIME_FRAME_COLUMN + " INTEGER"+
                        ");"
        );
    }

    /**
     * Rewrites each comma separated integer code through TransactionErrorCode.encode and keeps a
     * trailing comma. For example, "5107,5029" becomes "<enc1>,<enc2>,". Rows whose list has no
     * codes are left as they are.
     */
    private void encodeErrorCodes(SQLiteDatabase db) {
        // Convert all error codes to the new error list format.
        Cursor c = db.query(
                TableNames.OFFLINE_RECORDS_TABLE,
                new String[] {
                        OfflineRecordColumns.GUID_COLUMN,
                        OfflineRecordColumns.ERROR_CODES_COLUMN
                },
                null,
                null,
                null,
                null,
                null
        );

        // Keyed by guid. The rows are collected first so that no update runs while the cursor is
        // reading.
        HashMap<Integer, ContentValues> newErrorList = new HashMap<>();

        if (c != null) {
            if (c.moveToFirst()) {

                do {
                    String errorList =
                            c.getString(c.getColumnIndex(OfflineRecordColumns.ERROR_CODES_COLUMN));

                    // A NULL error list is skipped and stays NULL.
                    if (errorList != null) {
                        StringBuilder newList = new StringBuilder();

                        // String.split drops trailing empty pieces, so 5107, gives one piece. An
                        // inner empty piece, as in 5107,,5029, is skipped by the length check.
                        for (String s : errorList.split(",")) {
                            if (s.length() > 0) {
                                // Each piece must be a plain integer. Any other text throws
                                // NumberFormatException out of the upgrade.
                                int code = Integer.parseInt(s);
                                String encodedCode = TransactionErrorCode.encode(code);
                                newList.append(encodedCode).append(",");
                            }
                        }

                        if (newList.length() > 0) {
                            ContentValues values = new ContentValues();
                            values.put(OfflineRecordColumns.ERROR_CODES_COLUMN, newList.toString());

                            int guid =
                                    c.getInt(c.getColumnIndex(OfflineRecordColumns.GUID_COLUMN));

                            newErrorList.put(guid, values);
                        }
                    }
                }
                while (c.moveToNext());
            }
        }
        // Called even when query returned null, so a null cursor would throw here.
        c.close();

        if (newErrorList.size() > 0) {
            for (int guid: newErrorList.keySet()) {
                db.update(
                        TableNames.OFFLINE_RECORDS_TABLE,
                        newErrorList.get(guid),
                        OfflineRecordColumns.GUID_COLUMN + "=?",
                        new String[]{guid + ""}
                );
            }
        }
    }


    /**
     * Uses the offline record column names, but only eight of them. Called from onCreate and the
     * version 13 step.
     */
    private void createDeviceEventRecordsTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + TableNames.DEVICE_EVENT_RECORDS_TABLE + " (" +
                        OfflineRecordColumns.GUID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        OfflineRecordColumns.DATE_AND_TIME_COLUMN + " TEXT,"+
                        OfflineRecordColumns.LAST_RETRY_DATE_AND_TIME_COLUMN + " TEXT,"+
                        OfflineRecordColumns.SERVER_URL_COLUMN + " TEXT,"+
                        OfflineRecordColumns.SERVER_TIMEOUT_COLUMN + " TEXT,"+
                        OfflineRecordColumns.REQUEST_XML_COLUMN + " TEXT,"+
                        OfflineRecordColumns.ERROR_CODES_COLUMN + " TEXT,"+
                        OfflineRecordColumns.STATE_COLUMN + " TEXT"+
                        ");"
        );
    }

    /**
     * Checks whether the password opens the existing database. It returns true without checking
     * anything when there is no database file, and it always closes the instance it opened. Null
     * or empty passwords throw before any file access.
     */
    static boolean tryInitialise(String password, Context context) {

        if (password == null) {
            throw new IllegalArgumentException("Password cannot be null");
        }

        if (password.length() == 0) {
            throw new IllegalArgumentException("Password cannot be empty");
        }

        // With no file there is nothing to test the password against, so any non-empty password is
        // accepted.
        if (isDatabaseAbsent(context)) {
            return true;
        }

        // This assigns the shared singleton, which finally then closes and clears. An instance
        // already set up by initialise() is closed as well.
        try {
            instance = new ChipDnaDatabase(password, context);

        } catch (ChipDnaMobileException ex1) {

            // A wrong password comes out of the constructor as FailedToOpen and is reported here
            // as false.
            return false;

        } finally {

            if (instance != null) {
                closeInstance();
            }
        }

        return true;
    }

    /**
     * Checks only the current file, not the legacy or intermediate files that initialise would
     * migrate.
     */
    static boolean isDatabaseAbsent(Context context) {
        return !getDatabaseFile(context).exists();
    }

    boolean rekey(String newPassword) {

        if (newPassword == null) {
            throw new IllegalArgumentException("Password cannot be null");
        }

        if (newPassword.length() == 0) {
            throw new IllegalArgumentException("Password cannot be empty");
        }

        database.rawExecSQL(String.format(
                "PRAGMA rekey = %s",
                DatabaseUtils.sqlEscapeString(newPassword)
        ));

        return true;
    }

    /**
     * Despite the parameter name, the first argument is used as the table. Addresses are joined
     * with ',', so an address that contains a comma splits on read.
     */
    void setReceiptCopyEmails(String property, Vector<String> value) throws ChipDnaMobileException {
        // The row name is fixed. Only the table comes from the caller, and a null vector stores
        // NULL.
        setString(property, "receiptCopyToEmailAddresses", joinStrings(value, ','));
    }

    /**
     * Serialized through serializeCurrency. A null currency stores NULL, and getCurrency then
     * returns null rather than its default.
     */
    void setCurrency(String table, String name, Currency value) throws ChipDnaMobileException {
        setString(table, name, serializeCurrency(value));
    }

    /**
     * Joined with '|'. A null vector is stored as SQL NULL, and getStringList then returns null.
     */
    void setStringList(String name, String property, Vector<String> value) throws ChipDnaMobileException {
        setString(name, property, joinStrings(value, '|'));
    }

    /**
     * Uses the instance handle. setStringProperty takes a handle so the upgrade code can pass its
     * own.
     */
    void setString(String table, String name, String value) throws ChipDnaMobileException {
        setStringProperty(database, table, name, value);
    }

    /**
     * REPLACE keeps one row per name. For boolean and int values, the binding decides how the
     * value is stored in the TEXT column.
     */
    void setStringProperty(SQLiteDatabase db, String table, String name, String value)
        throws ChipDnaMobileException {

        try {
            // REPLACE deletes any row with the same name and inserts a new one, so the primary key
            // never holds two rows.
            db.execSQL(
                    "REPLACE INTO "+
                            table+
                            " (" +
                            NAME_COLUMN +
                            ","+
                            VALUE_COLUMN +
                            ") VALUES (?,?);",
                    new Object[]{
                            name,
                            value
                    }
            );
        } catch (SQLException ex) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
        }
    }

    /**
     * A Java boolean binds as 1 or 0. The TEXT column stores that as the text 1 or 0, which is the
     * form readBoolean compares against.
     */
    void setBoolean(String table, String name, boolean value) throws ChipDnaMobileException {
        try {
            database.execSQL(
                    "REPLACE INTO " +
                            table +
                            " (" +
                            NAME_COLUMN +
                            "," +
                            VALUE_COLUMN +
                            ") VALUES (?,?);",
                    new Object[]{
                            name,
                            value
                    }
            );
        } catch (SQLException ex) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
        }
    }

    /**
     * Ints bind as integers and are stored as decimal text, which readInt parses back.
     */
    void setInt(String table, String name, int value) throws ChipDnaMobileException {
        setIntProperty(database, table, name, value);
    }

    void setIntProperty(SQLiteDatabase db, String table, String name, int value)
            throws ChipDnaMobileException {

        try {
            db.execSQL(
                    "REPLACE INTO "+
                            table+
                            " (" +
                            NAME_COLUMN +
                            ","+
                            VALUE_COLUMN +
                            ") VALUES (?,?);",
                    new Object[]{
                            name,
                            value
                    }
            );
        } catch (SQLException ex) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
        }
    }

    /**
     * Stored as decimal text through TEXT affinity. getLong parses it back with Long.parseLong.
     */
    void setLong(String table, String name, long value) throws ChipDnaMobileException {
        try {
            database.execSQL(
                    "REPLACE INTO "+
                            table+
                            " (" +
                            NAME_COLUMN +
                            ","+
                            VALUE_COLUMN +
                            ") VALUES (?,?);",
                    new Object[]{
                            name,
                            value
                    }
            );
        } catch (SQLException ex) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
        }
    }

    /**
     * INSERT OR REPLACE on the identifier key. Storing the same identifier under another category
     * or pin pad type therefore overwrites the earlier row.
     */
    void storeFile(String fileIdentifier,
                   ChipDnaMobileProperties.FileCategory fileCategory,byte[]fileData, String version, String fileName, ChipDnaMobileProperties.PINPadType pinPadType) throws ChipDnaMobileException {
        ContentValues cv = new ContentValues();

        cv.put(FILE_IDENTIFIER_COLUMN, fileIdentifier);
        cv.put(VERSION_COLUMN, version);
        cv.put(DATA_COLUMN, fileData);
        cv.put(FILENAME_COLUMN, fileName);
        // Category and pin pad type are stored as toString() text, the same form every file query
        // binds.
        cv.put(FILE_CATEGORY_COLUMN, fileCategory.toString());
        // A null category or pin pad type throws NullPointerException before anything is written.
        cv.put(PINPAD_TYPE_COLUMN, pinPadType.toString());

        try {
            database.replaceOrThrow(
                    TableNames.FILES_TABLE,
                    null,
                    cv);
        }
        catch (SQLException ex) {
            // replaceOrThrow() maps to INSERT OR REPLACE command in the database
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
        }
    }

    /**
     * The default is joined so it can pass through getString and then be split again. An empty
     * stored string gives an empty vector, and a missing row gives the default's elements in a new
     * vector.
     */
    Vector<String> getReceiptCopyEmails(String table, Vector<String> defaultValue) {
        return splitString(
                getString(
                        table,
                        "receiptCopyToEmailAddresses",
                        joinStrings(defaultValue, ',')
                ),
                ','
        );
    }

    /**
     * A missing row parses the serialized default into a new Currency. A stored value with fewer
     * than three commas makes parseCurrency throw.
     */
    Currency getCurrency(String table, String name, Currency defaultValue) {
        return parseCurrency(
                getString(table, name, serializeCurrency(defaultValue))
        );
    }

    boolean getBoolean(String table, String name, boolean defaultValue) {
        return readBoolean(database, table, name, defaultValue);
    }

    /**
     * Only the stored text "1" counts as true. Any other value, including "true", reads as false.
     * A missing key falls back to "1" or "0" from the default.
     */
    boolean readBoolean(SQLiteDatabase db, String table, String name, boolean defaultValue) {
        return "1".equals(
                readString(
                        db,
                        table,
                        name,
                        defaultValue ? "1" : "0"
                )
        );
    }

    String getString(String table, String name, String defaultValue) {
        return readString(database, table,name, defaultValue);
    }

    /**
     * Returns the default only when there is no row. A row holding NULL returns null, not the
     * default.
     */
    String readString(SQLiteDatabase db, String table, String name, String defaultValue) {

        Cursor cursor = db.rawQuery(
                "SELECT value FROM "+
                        table+
                        " WHERE "+
                        NAME_COLUMN +
                        "=?",
                new String[]{
                        name
                }
        );

        String value = defaultValue;

        // Reads only the first row. name is the primary key in these tables, so there is at most
        // one match.
        if (cursor != null && cursor.moveToFirst()) {
            value = cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        return value;
    }

    /**
     * A stored value that is null or not numeric falls back to the default instead of throwing.
     */
    int readInt(String table, String name, int defaultValue, SQLiteDatabase db) {
        // The default goes in as text, so a missing row parses back to the same number.
        String value = readString(db, table, name, Integer.toString(defaultValue));

        int intValue = defaultValue;

        try {
            intValue = Integer.parseInt(value);
        }
        catch (NumberFormatException ex) {
            // value is not an integer
        }

        return intValue;
    }

    int getInt(String table, String name, int defaultValue) {
        return readInt(table, name, defaultValue, database);
    }

    /**
     * Same fallback rules as readInt, but with Long.parseLong. For example, a stored 12abc returns
     * the default.
     */
    long getLong(String table, String name, long defaultValue) {
        String value =
                getString(
                        table,
                        name,
                        String.valueOf(defaultValue)
                );

        long longValue = defaultValue;

        try {
            longValue = Long.parseLong(value);
        }
        catch (NumberFormatException ex) {
            // value is not a long
        }

        return longValue;
    }

    /**
     * Pipe-delimited counterpart of getReceiptCopyEmails. A missing row with a null default
     * returns null.
     */
    Vector<String> getStringList(String table, String name, Vector<String> defaultValue) {
        return splitString(
                getString(
                        table,
                        name,
                        joinStrings(defaultValue, '|')
                ),
                '|'
        );
    }

    /**
     * The value is Java-serialized and bound as a blob into the value column of the given table.
     * readObject reverses this with deserialize.
     */
    void setObject(String table, String name, Serializable value) throws ChipDnaMobileException {
        try {
            database.execSQL(
                    "REPLACE INTO "+
                            table+
                            " (" +
                            NAME_COLUMN +
                            ","+
                            VALUE_COLUMN +
                            ") VALUES (?,?);",
                    new Object[]{
                            name,
                            serialize(value)
                    }
            );
        } catch (SQLException ex) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
        }
    }

    Object getObject(String table, String name) {
        return readObject(table, name, database);
    }

    /**
     * Returns null for a missing row, a null blob or a blob that fails to deserialize. Callers
     * cannot tell these cases apart.
     */
    Object readObject(String table, String name, SQLiteDatabase db) {

        Object value = null;

        Cursor cursor = db.rawQuery(
                "SELECT value FROM "+
                        table+
                        " WHERE "+
                        NAME_COLUMN +
                        "=?",
                new String[]{
                        name
                }
        );

        byte[] blob = null;

        // getBlob on a text value returns its bytes. Those then fail to deserialize, and
        // readObject returns null.
        if (cursor != null && cursor.moveToFirst()) {
            blob = cursor.getBlob(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        if (blob != null) {
            value = deserialize(blob);
        }

        return value;
    }

    /**
     * Fails unless exactly one row is removed, so deleting a file that is not there throws
     * FailedToWrite.
     */
    void deleteFile(String identifier, ChipDnaMobileProperties.FileCategory category, ChipDnaMobileProperties.PINPadType pinPadType) throws ChipDnaMobileException{

        // All three columns must match, so a row stored under another category or pin pad type is
        // not removed.
        int rowsAffected = database.delete(
                TableNames.FILES_TABLE,
                String.format("%s=? AND %s=? AND %s=?",FILE_IDENTIFIER_COLUMN,FILE_CATEGORY_COLUMN, PINPAD_TYPE_COLUMN),
                new String[]{
                        identifier,
                        category.toString(),
                        pinPadType.toString()
                }
        );
        if(rowsAffected != 1)
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
    }

    boolean fileExists(String fileIdentifier, ChipDnaMobileProperties.FileCategory category, ChipDnaMobileProperties.PINPadType pinPadType) {
        // Note the argument order: identifier, pin pad type, then category, matching %2, %3 and
        // %4.
        long numberOfMatchingRecords =
                DatabaseUtils.longForQuery(
                        database,
                        String.format(
                                "SELECT COUNT(%2$s) FROM %1$s WHERE %2$s=? AND %3$s=? AND %4$s=?",
                                TableNames.FILES_TABLE,
                                FILE_IDENTIFIER_COLUMN,
                                PINPAD_TYPE_COLUMN,
                                FILE_CATEGORY_COLUMN
                        ),
                        new String[]{fileIdentifier, pinPadType.toString(),category.toString() }
                );

        return numberOfMatchingRecords > 0;
    }

    /**
     * Maps identifier to version for one category and pin pad type. The map is empty when nothing
     * matches.
     */
    HashMap<String,String> getFileVersions(ChipDnaMobileProperties.FileCategory category, ChipDnaMobileProperties.PINPadType pinPadType) {

        Cursor c = database.query(
                TableNames.FILES_TABLE,
                new String []{FILE_IDENTIFIER_COLUMN, VERSION_COLUMN},
                String.format("%s=? AND %s=?",
                        FILE_CATEGORY_COLUMN,
                        PINPAD_TYPE_COLUMN),
                new String []{category.toString(), pinPadType.toString()},
                null, null, null, null );

        HashMap<String, String> fileList = new HashMap<>();

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String fileIdentifier = c.getString(c.getColumnIndex(FILE_IDENTIFIER_COLUMN));
                    String version = c.getString(c.getColumnIndex(VERSION_COLUMN));

                    // identifier is the primary key, so no entry here overwrites another.
                    fileList.put(fileIdentifier, version);
                }
                while (c.moveToNext());
            }
        }
        if (c != null) {
            c.close();
        }

        return fileList;
    }

    /**
     * Keyed by file name, so two identifiers with the same file name collapse into one entry.
     */
    HashMap<String, String> getFileNames(ChipDnaMobileProperties.FileCategory category, ChipDnaMobileProperties.PINPadType pinPadType) {

        Cursor c = database.query(
                TableNames.FILES_TABLE,
                new String []{FILENAME_COLUMN, VERSION_COLUMN},
                String.format("%s=? AND %s=?",
                        FILE_CATEGORY_COLUMN,
                        PINPAD_TYPE_COLUMN),
                new String []{category.toString(), pinPadType.toString()},
                null, null, null, null );

        HashMap<String, String> fileList = new HashMap<>();

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String fileName = c.getString(c.getColumnIndex(FILENAME_COLUMN));
                    String version = c.getString(c.getColumnIndex(VERSION_COLUMN));

                    fileList.put(fileName, version);
                }
                while (c.moveToNext());
            }
        }
        if (c != null) {
            c.close();
        }

        return fileList;
    }

    /**
     * A null version matches any version. stringForQuery throws SQLiteDoneException when no row
     * matches.
     */
    String getFileName(String fileIdentifier,
                       ChipDnaMobileProperties.FileCategory category, ChipDnaMobileProperties.PINPadType pinPadType, String version) {

        StringBuilder fileNameQueryBuilder = new StringBuilder();
        String[] fileNameQueryArgs;
        // Argument order is identifier, pin pad type, then category, matching placeholders three
        // to five.
        fileNameQueryBuilder.append(String.format("SELECT %1$s FROM %2$s WHERE %3$s=? AND  %4$s=? AND %5$s=?",
                FILENAME_COLUMN,
                TableNames.FILES_TABLE,
                FILE_IDENTIFIER_COLUMN,
                PINPAD_TYPE_COLUMN,
                FILE_CATEGORY_COLUMN));

        if(version != null ){
            fileNameQueryBuilder.append(String.format(" AND %s=?",
                    VERSION_COLUMN));
            fileNameQueryArgs = new String[]{fileIdentifier, pinPadType.toString(), category.toString(), version};
        } else {
            fileNameQueryArgs = new String[]{fileIdentifier, pinPadType.toString(), category.toString()};
        }

        return DatabaseUtils.stringForQuery(
                database, fileNameQueryBuilder.toString(), fileNameQueryArgs);
    }

    /**
     * Reads the blob in 1,000,000 byte pieces with substr, which is 1-based. This keeps each
     * cursor row small. For example, 2,500,000 bytes take three reads at offsets 1, 1,000,001 and
     * 2,000,001. An empty or missing file returns null.
     */
    byte[] getFileData(String fileIdentifier,
                       ChipDnaMobileProperties.FileCategory category,
                       String version, ChipDnaMobileProperties.PINPadType pinPadType) {

        StringBuilder fileNameQueryBuilder = new StringBuilder();
        String[] fileNameQueryArgs;
        // One where clause is shared by the length query and every chunk query. The leading space
        // lets it follow WHERE directly.
        fileNameQueryBuilder.append(String.format(" %s=? AND %s=? AND %s=?", FILE_IDENTIFIER_COLUMN, PINPAD_TYPE_COLUMN, FILE_CATEGORY_COLUMN));
        if(version != null ){
            fileNameQueryBuilder.append(String.format(" AND %s=? ",
                    VERSION_COLUMN));
            fileNameQueryArgs = new String[]{fileIdentifier, pinPadType.toString(), category.toString(), version};
        } else {
            fileNameQueryArgs = new String[]{fileIdentifier, pinPadType.toString(), category.toString()};
        }

        StringBuilder lengthQueryBuilder = new StringBuilder();
        // length() of a BLOB is its byte count, which sets where the reads stop.
        lengthQueryBuilder.append(String.format("SELECT length(%1$s) FROM %2$s WHERE %3$s",
                DATA_COLUMN,
                TableNames.FILES_TABLE,
                fileNameQueryBuilder.toString()));

        try {

            BlobAssembler blob = new BlobAssembler();

            final long CHUNK_SIZE = 1000000;

            // With no matching row, longForQuery throws SQLiteDoneException, which the catch below
            // reports as file not found.
            long BLOB_SIZE = DatabaseUtils.longForQuery(database, lengthQueryBuilder.toString(), fileNameQueryArgs);

            // First end offset: the whole blob when it is at most CHUNK_SIZE, otherwise
            // CHUNK_SIZE.
            long numberOfBytesToReadThisSequence =
                    BLOB_SIZE > CHUNK_SIZE ? CHUNK_SIZE : BLOB_SIZE;
            long offset = 1;

            // This loop reads in chunks of the length defined in the variable CHUNK_SIZE
            // defaulting to one million bytes.
            while (offset <= numberOfBytesToReadThisSequence) {

                // Each query returns at most CHUNK_SIZE bytes starting at offset. For a
                // zero-length blob the loop test 1 <= 0 fails at once, so nothing is read.
                Cursor c = database.query(
                        TableNames.FILES_TABLE,
                        new String[]{"substr(" + DATA_COLUMN + "," + offset + "," + CHUNK_SIZE + ") as " + DATA_COLUMN},
                        fileNameQueryBuilder.toString(),
                        fileNameQueryArgs,
                        null, null, null, null);

                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            int dataIndex = c.getColumnIndex(DATA_COLUMN);
                            byte[] fileDataSection = c.getBlob(dataIndex);
                            blob.append(fileDataSection, 0, fileDataSection.length);
                        }
                    } finally {
                        c.close();
                    }
                }

                // numberOfBytesToReadThisSequence is the running end offset of the bytes read so
                // far. The next read starts one past it.
                offset = numberOfBytesToReadThisSequence + 1;

                // With BLOB_SIZE 2,500,000 the end goes from 1,000,000 to 2,000,000. Then 500,000
                // is not above CHUNK_SIZE, so it becomes 2,500,000. After the third read, offset
                // 2,500,001 ends the loop.
                if (BLOB_SIZE - numberOfBytesToReadThisSequence > CHUNK_SIZE)
                    numberOfBytesToReadThisSequence += CHUNK_SIZE;
                else
                    numberOfBytesToReadThisSequence = BLOB_SIZE;
            }

            return blob.length() > 0 ? blob.toByteArray() : null;
        } catch (SQLiteDoneException ex) {
            Timber.w(ex, "File not found: %s", fileIdentifier);
            return null;
        }
    }

    /**
     * Returns null on failure. setObject would then store NULL and readObject would return null.
     */
    private static byte[] serialize(Serializable value) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // try-with-resources closes, and so flushes, the object stream before toByteArray runs, so
        // the returned bytes are complete.
        try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {

            oos.writeObject(value);
        }
        catch (IOException ex) {

            Timber.w(ex, "Serialize object error");

            return null;
        }

        return baos.toByteArray();
    }

    /**
     * Any failure, including a missing class or corrupt bytes, yields null instead of an
     * exception. The stream is closed on every path.
     */
    private static Object deserialize(byte[] data) {

        Object result;

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ObjectInputStream ois = null;
        try {

            ois = new ObjectInputStream(bais);

            result = ois.readObject();
        }
        catch (Exception ex) {

            result = null;
        }
        finally {

            try {
                if (ois != null) {
                    ois.close();
                }

            } catch (IOException ex) {

            }
        }

        return result;
    }

    /**
     * Returns null for a null vector and an empty string for an empty one. Null elements are
     * appended as the text null. For example, [a, b] with '|' gives a|b.
     */
    private static String joinStrings(Vector<String> strings, char delimiter) {

        StringBuffer sb = null;

        if (strings != null) {

            sb = new StringBuffer();

            boolean isFirst = true;
            for (Object s: strings) {

                if (isFirst) {
                    isFirst = false;
                }
                else {
                    sb.append(delimiter);
                }

                sb.append(s);
            }
        }

        return sb != null ? sb.toString() : null;
    }

    /**
     * Empty pieces between delimiters are kept, but a trailing empty piece is dropped. For
     * example, "a||b|" gives ["a","","b"], and "" gives an empty vector.
     */
    private static Vector<String> splitString(String value, char delimiter) {

        Vector<String> strings = null;

        if (value != null) {

            strings = new Vector<>();

            int startIndex = 0;
            int endIndex = value.indexOf(delimiter);
            while (endIndex != -1) {

                strings.addElement(value.substring(startIndex, endIndex));

                startIndex = endIndex + 1;

                endIndex = value.indexOf(delimiter, startIndex);
            }

			/*
			 * Don't forget the last string (after the last delimiter), but only if it's not empty.
			 */
            if (startIndex < value.length()) {
                strings.addElement(value.substring(startIndex));
            }
        }

        return strings;
    }

    /**
     * Stored as numeric,char,exponent,symbol. For example, "826,GBP,2,£". The symbol is last so it
     * may contain commas; the first three fields cannot.
     */
    private static String serializeCurrency(Currency currency) {

        String value = null;

        if (currency != null) {

            StringBuffer sb = new StringBuffer();
            sb.append(currency.getNumericCode());
            sb.append(',');
            sb.append(currency.getCharCode());
            sb.append(',');
            sb.append(currency.getExponent());
            sb.append(',');
            sb.append(currency.getSymbol());
            value = sb.toString();
        }

        return value;
    }

    /**
     * Expects at least three commas. Fewer make substring throw, and a non-numeric exponent makes
     * parseInt throw.
     */
    private static Currency parseCurrency(String value) {

        Currency currency = null;

        if (value != null && value.length() > 0) {

            int startIndex = 0;
            int endIndex = value.indexOf(',');
            String numericCode = value.substring(startIndex, endIndex);

            startIndex = endIndex + 1;
            endIndex = value.indexOf(',', startIndex);
            String charCode = value.substring(startIndex, endIndex);

            startIndex = endIndex + 1;
            endIndex = value.indexOf(',', startIndex);
            String exponent = value.substring(startIndex, endIndex);

            startIndex = endIndex + 1;
            String symbol = value.substring(startIndex);

            // The constructor takes numeric code, symbol, char code, exponent, an order that
            // differs from the stored one. For 826,GBP,2,£ the call becomes (826, £, GBP, 2).
            currency = new Currency(numericCode, symbol, charCode, Integer.parseInt(exponent));
        }

        return currency;
    }

    /**
     * Lets callers group several writes. The insert and update methods start nested transactions
     * of their own, and those join any outer one.
     */
    void beginTransaction() {

        database.beginTransaction();
    }

    /**
     * Must be called before endTransaction for the writes since beginTransaction to commit.
     */
    void setTransactionSuccessful() {

        database.setTransactionSuccessful();
    }

    /**
     * Commits or rolls back, depending on whether setTransactionSuccessful ran. Each
     * beginTransaction needs exactly one matching call.
     */
    void endTransaction() {

        database.endTransaction();
    }

    /**
     * Removes the CardEase file and the current file but leaves the legacy and TMS files in place.
     */
    static void deleteEncryptedDatabase(Context context) {
        // deleteDatabase also removes journal files. The current file is deleted with File.delete,
        // which removes only that file.
        context.deleteDatabase(CARD_EASE_DATABASE_NAME);

        File encryptedDatabaseFile = getDatabaseFile(context);

        if(!encryptedDatabaseFile.delete()) {
            Timber.w("Failed to delete database");
        }
    }

    /**
     * Unlike deleteEncryptedDatabase, also removes the legacy and TMS files. Only a failed delete
     * of the current file is logged.
     */
    static void deleteAllDatabases(Context context) {
        context.deleteDatabase(LEGACY_DATABASE_NAME);
        context.deleteDatabase(CARD_EASE_DATABASE_NAME);
        context.deleteDatabase(TMS_DATABASE_NAME);

        File encryptedDatabaseFile = getDatabaseFile(context);

        if(!encryptedDatabaseFile.delete()) {
            Timber.w("Failed to delete database");
        }
    }


    /**
     * Dates are compared as text, so DateString must use the same sortable format as date_time.
     * VACUUM runs outside the transaction because SQLite does not allow it inside one. Returns the
     * count taken before the delete.
     */
    long purgeTransactionsBefore(String DateString) throws ChipDnaMobileException {
        try {
            // Any failure from DateCheck.validate, whatever its type, becomes FailedToWrite before
            // any query runs.
            DateCheck.validate(DateString);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
        }

        String DateColumn = TransactionRegisterColumns.DATE_TIME_COLUMN;
        // Counts ids of rows whose date_time text sorts below the argument. The delete below uses
        // the same condition.
        String countSql = String.format("SELECT count(%1$s.%2$s) FROM %1$s WHERE %1$s.%3$s < ? ;",
                TableNames.TRANSACTION_REGISTER_TABLE,
                TransactionRegisterColumns.ID_COLUMN,
                DateColumn);


        String whereStatement = String.format(" %s.%s < ? ",
                TableNames.TRANSACTION_REGISTER_TABLE,
                DateColumn);

        long numberOfMatchingRecords = DatabaseUtils.longForQuery(database, countSql, new String[]{DateString});

        // With no matching rows, neither the delete nor VACUUM runs.
        if (numberOfMatchingRecords > 0) {
            try {
                database.beginTransaction();
                database.delete(TableNames.TRANSACTION_REGISTER_TABLE, whereStatement, new String[]{DateString});

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // VACUUM rewrites the whole file, so this method must not be called between
            // beginTransaction() and endTransaction().
            database.execSQL("VACUUM");
        }
        return numberOfMatchingRecords;
    }

    /**
     * Keeps register rows that still have a queue entry or are in state Authorised or
     * PartiallyConfirmed. Only the rest are deleted when older than the date.
     */
    long purgeUnlinkedTransactionsBefore(String DateString) throws ChipDnaMobileException {

        try {
            DateCheck.validate(DateString);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
        }

        String DateColumn = TransactionRegisterColumns.DATE_TIME_COLUMN;
        // Placeholders in order: the two excluded states, then the date. The count and the delete
        // bind the same three values.
        String whereStatement = String.format("NOT EXISTS (" +
                "  SELECT * FROM  %2$s" +
                "  WHERE %1$s.%3$s = %2$s.%4$s " +
                ") " +
                " AND %1$s.%5$s != ? " +
                " AND %1$s.%5$s != ? " +
                " AND %1$s.%6$s < ? ;",
                TableNames.TRANSACTION_REGISTER_TABLE, TableNames.OFFLINE_QUEUE_TABLE,
                TransactionRegisterColumns.ID_COLUMN, OfflineQueueColumns.REGISTER_ID_COLUMN,
                TransactionRegisterColumns.STATE_COLUMN,DateColumn);

        // Same condition as whereStatement, wrapped in a count so the return value matches what
        // the delete removes.
        String countSql = String.format("SELECT count(%1$s.%3$s) FROM %1$s WHERE NOT EXISTS (" +
                "  SELECT * FROM  %2$s" +
                "  WHERE %1$s.%3$s = %2$s.%4$s " +
                ") " +
                " AND %1$s.%5$s != ? " +
                " AND %1$s.%5$s != ? " +
                " AND %1$s.%6$s < ? ;",  TableNames.TRANSACTION_REGISTER_TABLE, TableNames.OFFLINE_QUEUE_TABLE,
                TransactionRegisterColumns.ID_COLUMN, OfflineQueueColumns.REGISTER_ID_COLUMN,
                TransactionRegisterColumns.STATE_COLUMN, DateColumn);

        long numberOfMatchingRecords = DatabaseUtils.longForQuery(database, countSql,
                new String[]{TransactionRegisterEntry.TransactionState.Authorised.name(),
                        TransactionRegisterEntry.TransactionState.PartiallyConfirmed.name(),
                        DateString});

        if (numberOfMatchingRecords > 0) {
            try {
                database.beginTransaction();
                database.delete(TableNames.TRANSACTION_REGISTER_TABLE, whereStatement,
                        new String[]{TransactionRegisterEntry.TransactionState.Authorised.name(),
                                TransactionRegisterEntry.TransactionState.PartiallyConfirmed.name(),
                                DateString});

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            database.execSQL("VACUUM");
        }
        return numberOfMatchingRecords;
    }

    /**
     * Errors are written only when the list is non-empty, so an empty list leaves the column null.
     * The generated id is stored back on the passed entry.
     */
    OfflineQueueEntry insertOfflineQueueEntry(OfflineQueueEntry offlineRecord) throws ChipDnaMobileException {
        // Joins the outer transaction when called from insertTransactionRegisterEntry or
        // updateTransactionRegisterEntry.
        database.beginTransaction();

        try {
            ContentValues values = new ContentValues();

            values.put(OfflineQueueColumns.USER_REFERENCE_COLUMN, offlineRecord.getUserReference());
            values.put(OfflineQueueColumns.DATE_TIME_COLUMN, offlineRecord.getDateTime());
            values.put(OfflineQueueColumns.SERVER_URL_COLUMN, offlineRecord.getServerUrl());
            values.put(OfflineQueueColumns.SERVER_TIMEOUT_COLUMN, offlineRecord.getServerTimeout());
            values.put(OfflineQueueColumns.REQUEST_XML_COLUMN,offlineRecord.getRequestXml());
            values.put(OfflineQueueColumns.STATE_COLUMN, String.valueOf(offlineRecord.getState()));
            values.put(OfflineQueueColumns.TYPE_COLUMN, String.valueOf(offlineRecord.getType()));
            values.put(OfflineQueueColumns.REGISTER_ID_COLUMN, offlineRecord.getRegisterId());
            if(offlineRecord.getErrorList() != null && !offlineRecord.getErrorList().isEmpty()) {
                values.put(OfflineQueueColumns.ERRORS_COLUMN, offlineRecord.getErrorsString());
            }

            long id = 0;

            id = database.insert(TableNames.OFFLINE_QUEUE_TABLE, null, values);

            if (id == -1)
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);

            // Set only after a successful insert. A thrown exception leaves the entry's id
            // unchanged.
            offlineRecord.setId(id);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return offlineRecord;
    }

    /**
     * Unlike insert, nulls are written explicitly for last retry, request XML and errors, so
     * cleared values replace old ones. A null user reference leaves the stored one as it is.
     */
    OfflineQueueEntry updateOfflineQueueEntry(SQLiteDatabase db, OfflineQueueEntry offlineRecord) throws ChipDnaMobileException {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();

            if(offlineRecord.getUserReference() != null) {
                values.put(OfflineQueueColumns.USER_REFERENCE_COLUMN, offlineRecord.getUserReference());
            }
            values.put(OfflineQueueColumns.DATE_TIME_COLUMN, offlineRecord.getDateTime());
            values.put(OfflineQueueColumns.SERVER_URL_COLUMN, offlineRecord.getServerUrl());
            values.put(OfflineQueueColumns.SERVER_TIMEOUT_COLUMN, offlineRecord.getServerTimeout());
            values.put(OfflineQueueColumns.STATE_COLUMN, String.valueOf(offlineRecord.getState()));
            values.put(OfflineQueueColumns.TYPE_COLUMN, String.valueOf(offlineRecord.getType()));
            values.put(OfflineQueueColumns.REGISTER_ID_COLUMN, offlineRecord.getRegisterId());

            if(offlineRecord.getLastRetry() != null) {
                values.put(OfflineQueueColumns.LAST_RETRY_COLUMN, offlineRecord.getLastRetry());
            } else {
                values.putNull(OfflineQueueColumns.LAST_RETRY_COLUMN);
            }

            if(offlineRecord.getRequestXml() != null) {
                values.put(OfflineQueueColumns.REQUEST_XML_COLUMN, offlineRecord.getRequestXml());
            } else {
                values.putNull(OfflineQueueColumns.REQUEST_XML_COLUMN);
            }

            if(offlineRecord.getErrorList() != null && !offlineRecord.getErrorList().isEmpty()) {
                values.put(OfflineQueueColumns.ERRORS_COLUMN, offlineRecord.getErrorsString());
            } else {
                values.putNull(OfflineQueueColumns.ERRORS_COLUMN);
            }

            // The id is matched as text against the integer key. An unknown id updates nothing and
            // does not throw.
            if (db.update(
                    TableNames.OFFLINE_QUEUE_TABLE,
                    values,
                    OfflineQueueColumns.ID_COLUMN + "=?",
                    new String[]{offlineRecord.getId() + ""}
            ) == -1)
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return offlineRecord;
    }

    /**
     * Update only. An entry that was never inserted changes no row.
     */
    OfflineQueueEntry saveOfflineQueueEntry(OfflineQueueEntry offlineRecord) throws ChipDnaMobileException {
        return updateOfflineQueueEntry(database, offlineRecord);
    }

    /**
     * Deletes by id. The linked register row is left in place.
     */
    void deleteOfflineQueueEntry(OfflineQueueEntry offlineQueueEntry) throws ChipDnaMobileException {
        if (database.delete(
                TableNames.OFFLINE_QUEUE_TABLE,
                OfflineQueueColumns.ID_COLUMN + "=?",
                new String[]
                        {offlineQueueEntry.getId() + ""}) == -1)
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
    }

    /**
     * Returns the first entry linked to the register id, ignoring recovery voids and device
     * events, or null when there is none.
     */
    OfflineQueueEntry getOfflineQueueEntryByRegisterId(long registerId) throws ChipDnaMobileException {
        OfflineQueueEntry offlineRequest = null;

        Cursor cursor =
                database.query(
                        TableNames.OFFLINE_QUEUE_TABLE,
                        new String[]{
                                OfflineQueueColumns.ID_COLUMN,
                                OfflineQueueColumns.DATE_TIME_COLUMN,
                                OfflineQueueColumns.LAST_RETRY_COLUMN,
                                OfflineQueueColumns.SERVER_URL_COLUMN,
                                OfflineQueueColumns.SERVER_TIMEOUT_COLUMN,
                                OfflineQueueColumns.REQUEST_XML_COLUMN,
                                OfflineQueueColumns.STATE_COLUMN,
                                OfflineQueueColumns.ERRORS_COLUMN,
                                OfflineQueueColumns.TYPE_COLUMN,
                                OfflineQueueColumns.REGISTER_ID_COLUMN,
                                OfflineQueueColumns.USER_REFERENCE_COLUMN
                        },
                        String.format("%s=? AND %s!=? AND %s!=?", OfflineQueueColumns.REGISTER_ID_COLUMN, OfflineQueueColumns.TYPE_COLUMN, OfflineQueueColumns.TYPE_COLUMN),
                        new String[]{
                                String.valueOf(registerId),
                                String.valueOf(OfflineRequest.OfflineRequestType.RecoveryVoid),
                                String.valueOf(OfflineRequest.OfflineRequestType.DeviceEvent)
                        },
                        null,
                        null,
                        null);

        if (cursor == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }
        try {
            // Only the first matching row is used. The query has no ORDER BY, so which of several
            // linked entries comes first is up to SQLite.
            if (cursor.moveToFirst()) {
                offlineRequest = new OfflineQueueEntry();

                offlineRequest.setId(cursor.getLong(cursor.getColumnIndex(OfflineQueueColumns.ID_COLUMN)));
                offlineRequest.setDateTime(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.DATE_TIME_COLUMN)));
                offlineRequest.setLastRetry(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.LAST_RETRY_COLUMN)));
                offlineRequest.setServerUrl(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.SERVER_URL_COLUMN)));
                // getInt returns 0 for a NULL server_timeout.
                offlineRequest.setServerTimeout(cursor.getInt(cursor.getColumnIndex(OfflineQueueColumns.SERVER_TIMEOUT_COLUMN)));
                offlineRequest.setRequestXml(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.REQUEST_XML_COLUMN)));
                String state = cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.STATE_COLUMN));
                // An empty or NULL state leaves the entry's own default state.
                if(state != null && state.length() > 0)
                    offlineRequest.setState(OfflineQueueEntry.OfflineRequestState.valueOf(state));
                offlineRequest.setErrors(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.ERRORS_COLUMN)));
                String type = cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.TYPE_COLUMN));
                if(type != null && type.length() > 0)
                    offlineRequest.setType(Enum.valueOf(OfflineRequest.OfflineRequestType.class, type));
                String storeRegisterRegisterId = cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.REGISTER_ID_COLUMN));
                // Tested as text first so that a null register_id leaves the entry's default
                // instead of becoming 0.
                if ( (storeRegisterRegisterId != null) && (!storeRegisterRegisterId.trim().isEmpty()) ){
                    offlineRequest.setRegisterId(cursor.getLong(cursor.getColumnIndex(OfflineQueueColumns.REGISTER_ID_COLUMN)));
                }
                offlineRequest.setUserReference(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.USER_REFERENCE_COLUMN)));
             }
        }
        finally {
            cursor.close();
        }

        return offlineRequest;
    }

    /**
     * Ordered by date_time text without case, which is oldest first when the timestamps are
     * sortable. A row that fails to parse is printed and skipped, not thrown.
     */
    List<OfflineQueueEntry> getOfflineQueueEntriesByState(OfflineQueueEntry.OfflineRequestState state) throws ChipDnaMobileException {
        Cursor c =
                database.query(
                        TableNames.OFFLINE_QUEUE_TABLE,
                        new String[]{
                                OfflineQueueColumns.ID_COLUMN,
                                OfflineQueueColumns.DATE_TIME_COLUMN,
                                OfflineQueueColumns.LAST_RETRY_COLUMN,
                                OfflineQueueColumns.SERVER_URL_COLUMN,
                                OfflineQueueColumns.SERVER_TIMEOUT_COLUMN,
                                OfflineQueueColumns.REQUEST_XML_COLUMN,
                                OfflineQueueColumns.STATE_COLUMN,
                                OfflineQueueColumns.ERRORS_COLUMN,
                                OfflineQueueColumns.TYPE_COLUMN,
                                OfflineQueueColumns.REGISTER_ID_COLUMN,
                                OfflineQueueColumns.USER_REFERENCE_COLUMN
                        },
                        String.format("%s=?", OfflineQueueColumns.STATE_COLUMN),
                        new String[]{
                                String.valueOf(state)
                        },
                        null,
                        null,
                        String.format("%s Collate NOCASE",
                                OfflineQueueColumns.DATE_TIME_COLUMN
                        ));

        if (c == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }

        List<OfflineQueueEntry> offlineRequests = new ArrayList<>();
        try {
            if (c.moveToFirst()) {
                do {
                    try {
                        OfflineQueueEntry offlineRequest = new OfflineQueueEntry();

                        offlineRequest.setId(c.getLong(c.getColumnIndex(OfflineQueueColumns.ID_COLUMN)));
                        offlineRequest.setDateTime(c.getString(c.getColumnIndex(OfflineQueueColumns.DATE_TIME_COLUMN)));
                        offlineRequest.setLastRetry(c.getString(c.getColumnIndex(OfflineQueueColumns.LAST_RETRY_COLUMN)));
                        offlineRequest.setServerUrl(c.getString(c.getColumnIndex(OfflineQueueColumns.SERVER_URL_COLUMN)));
                        offlineRequest.setServerTimeout(c.getInt(c.getColumnIndex(OfflineQueueColumns.SERVER_TIMEOUT_COLUMN)));
                        offlineRequest.setRequestXml(c.getString(c.getColumnIndex(OfflineQueueColumns.REQUEST_XML_COLUMN)));
                        String state_column = c.getString(c.getColumnIndex(OfflineQueueColumns.STATE_COLUMN));
                        if (state_column != null && state_column.length() > 0)
                            offlineRequest.setState(Enum.valueOf(OfflineQueueEntry.OfflineRequestState.class, state_column));
                        offlineRequest.setErrors(c.getString(c.getColumnIndex(OfflineQueueColumns.ERRORS_COLUMN)));
                        String type = c.getString(c.getColumnIndex(OfflineQueueColumns.TYPE_COLUMN));
                        if (type != null && type.length() > 0)
                            offlineRequest.setType(Enum.valueOf(OfflineRequest.OfflineRequestType.class, type));
                        String storeRegisterRegisterId = c.getString(c.getColumnIndex(OfflineQueueColumns.REGISTER_ID_COLUMN));
                        if ((storeRegisterRegisterId != null) && (!storeRegisterRegisterId.trim().isEmpty())) {
                            offlineRequest.setRegisterId(c.getLong(c.getColumnIndex(OfflineQueueColumns.REGISTER_ID_COLUMN)));
                        }
                        offlineRequest.setUserReference(c.getString(c.getColumnIndex(OfflineQueueColumns.USER_REFERENCE_COLUMN)));
                        offlineRequests.add(offlineRequest);
                    }  catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                while (c.moveToNext());
            }
        }
        finally {
            c.close();
        }

        return offlineRequests;
    }

    /**
     * A null userReferenece binds as NULL in "=?", which matches no rows. State and type are
     * parsed without a null check, and a bad row is skipped by the catch.
     */
    List<OfflineQueueEntry> getOfflineQueueEntriesByStateAndType(OfflineQueueEntry.OfflineRequestState state, OfflineRequest.OfflineRequestType type, String userReferenece) throws ChipDnaMobileException {
        Cursor c =
                database.query(
                        TableNames.OFFLINE_QUEUE_TABLE,
                        new String[]{
                                OfflineQueueColumns.ID_COLUMN,
                                OfflineQueueColumns.DATE_TIME_COLUMN,
                                OfflineQueueColumns.LAST_RETRY_COLUMN,
                                OfflineQueueColumns.SERVER_URL_COLUMN,
                                OfflineQueueColumns.SERVER_TIMEOUT_COLUMN,
                                OfflineQueueColumns.REQUEST_XML_COLUMN,
                                OfflineQueueColumns.STATE_COLUMN,
                                OfflineQueueColumns.ERRORS_COLUMN,
                                OfflineQueueColumns.TYPE_COLUMN,
                                OfflineQueueColumns.REGISTER_ID_COLUMN,
                                OfflineQueueColumns.USER_REFERENCE_COLUMN
                        },
                        String.format("%s=? AND %s=? AND %s=?", OfflineQueueColumns.STATE_COLUMN,
                                OfflineQueueColumns.TYPE_COLUMN,OfflineQueueColumns.USER_REFERENCE_COLUMN),
                        new String[]{
                                String.valueOf(state),
                                String.valueOf(type),
                                userReferenece
                        },
                        null,
                        null,
                        String.format("%s Collate NOCASE",
                                OfflineQueueColumns.DATE_TIME_COLUMN
                        ));

        if (c == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }

        List<OfflineQueueEntry> offlineRequests = new ArrayList<>();
        try {
            if (c.moveToFirst()) {
                do {
                    try {
                        OfflineQueueEntry offlineRequest = new OfflineQueueEntry();

                        offlineRequest.setId(c.getLong(c.getColumnIndex(OfflineQueueColumns.ID_COLUMN)));
                        offlineRequest.setDateTime(c.getString(c.getColumnIndex(OfflineQueueColumns.DATE_TIME_COLUMN)));
                        offlineRequest.setLastRetry(c.getString(c.getColumnIndex(OfflineQueueColumns.LAST_RETRY_COLUMN)));
                        offlineRequest.setServerUrl(c.getString(c.getColumnIndex(OfflineQueueColumns.SERVER_URL_COLUMN)));
                        offlineRequest.setServerTimeout(c.getInt(c.getColumnIndex(OfflineQueueColumns.SERVER_TIMEOUT_COLUMN)));
                        offlineRequest.setRequestXml(c.getString(c.getColumnIndex(OfflineQueueColumns.REQUEST_XML_COLUMN)));
                        String state_column = c.getString(c.getColumnIndex(OfflineQueueColumns.STATE_COLUMN));
                        offlineRequest.setState(Enum.valueOf(OfflineQueueEntry.OfflineRequestState.class, state_column));
                        offlineRequest.setErrors(c.getString(c.getColumnIndex(OfflineQueueColumns.ERRORS_COLUMN)));
                        String type_column = c.getString(c.getColumnIndex(OfflineQueueColumns.TYPE_COLUMN));
                        offlineRequest.setType(Enum.valueOf(OfflineRequest.OfflineRequestType.class, type_column));
                        String storeRegisterRegisterId = c.getString(c.getColumnIndex(OfflineQueueColumns.REGISTER_ID_COLUMN));
                        if ( (storeRegisterRegisterId != null) && (!storeRegisterRegisterId.trim().isEmpty()) ){
                            offlineRequest.setRegisterId(c.getLong(c.getColumnIndex(OfflineQueueColumns.REGISTER_ID_COLUMN)));
                        }
                        offlineRequest.setUserReference(c.getString(c.getColumnIndex(OfflineQueueColumns.USER_REFERENCE_COLUMN)));
                        offlineRequests.add(offlineRequest);
                     } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                while (c.moveToNext());
            }
        }
        finally {
            c.close();
        }

        return offlineRequests;
    }

    /**
     * Register row and queue entry are written in one transaction, so a failure in either rolls
     * back both. An existing queue entry (id > 0) only has its state and register_id updated.
     */
    TransactionRegisterEntry insertTransactionRegisterEntry(TransactionRegisterEntry transactionRegisterEntry) throws ChipDnaMobileException {
        try {
            // Starts the transaction that insertOfflineQueueEntry joins further down.
            database.beginTransaction();

            ContentValues values = new ContentValues();

            values.put(TransactionRegisterColumns.USER_REFERENCE_COLUMN,
                    transactionRegisterEntry.getUserReference());
            values.put(TransactionRegisterColumns.AMOUNT_COLUMN, transactionRegisterEntry.getAmount());
            values.put(TransactionRegisterColumns.GRATUITY_COLUMN, transactionRegisterEntry.getGratuity());
            values.put(TransactionRegisterColumns.ENVIRONMENT_COLUMN, transactionRegisterEntry.getEnvironment());
            values.put(TransactionRegisterColumns.CURRENCY_COLUMN,
                    serializeCurrency(transactionRegisterEntry.getCurrency()));
            values.put(TransactionRegisterColumns.STATE_COLUMN,
                    String.valueOf(transactionRegisterEntry.getState()));
            values.put(TransactionRegisterColumns.TRANSACTION_TYPE_COLUMN,
                    String.valueOf(transactionRegisterEntry.getTransactionType()));
            // Serialized and then Base64-encoded so the details fit the TEXT column.
            // readTransactionRegisterEntry reverses both steps.
            values.put(TransactionRegisterColumns.TRANSACTION_DETAILS_COLUMN,
                    Base64.encodeBytes(serialize(transactionRegisterEntry.getTransactionDetails())));
            values.put(TransactionRegisterColumns.COMPLETION_DATA_COLUMN,
                    Base64.encodeBytes(serialize(transactionRegisterEntry.getCompletionDetails())));
            values.put(TransactionRegisterColumns.RESULT_COLUMN,
                    String.valueOf(transactionRegisterEntry.getResult()));
            values.put(TransactionRegisterColumns.CLOSED_COLUMN,
                    transactionRegisterEntry.isClosed());
            values.put(TransactionRegisterColumns.TERMINAL_ID_COLUMN,
                    transactionRegisterEntry.getTerminalId());
            values.put(TransactionRegisterColumns.TRANSACTION_KEY_COLUMN,
                    transactionRegisterEntry.getTransactionKey());
            values.put(TransactionRegisterColumns.LINKED_REFUNDS_COLUMN,
                    transactionRegisterEntry.getLinkedRefunds());
            values.put(TransactionRegisterColumns.DATE_TIME_COLUMN,
                    transactionRegisterEntry.getDateTime());

            // Both completion columns stay NULL when there is no completion state.
            if(transactionRegisterEntry.getCompletionState() != null){
                values.put(TransactionRegisterColumns.COMPLETION_STATE_COLUMN,
                        String.valueOf(transactionRegisterEntry.getCompletionState()));
                values.put(TransactionRegisterColumns.COMPLETION_STATE_DATE_TIME_COLUMN, transactionRegisterEntry.getCompletionStateDateTime());
            }

            long registerEntryID =
                    database.insert(TableNames.TRANSACTION_REGISTER_TABLE, null, values);

            if (registerEntryID == -1)
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);

            OfflineQueueEntry offlineRequestEntry = transactionRegisterEntry.getOfflineQueueEntry();

            if(offlineRequestEntry != null) {
                // Set before either branch, so both the update and the insert write the new
                // register id.
                offlineRequestEntry.setRegisterId(registerEntryID);

                if(offlineRequestEntry.getId() > 0){
                    values = new ContentValues();

                    values.put(OfflineQueueColumns.STATE_COLUMN, offlineRequestEntry.getState().toString());
                    values.put(OfflineQueueColumns.REGISTER_ID_COLUMN, offlineRequestEntry.getRegisterId());

                    if (database.update(
                            TableNames.OFFLINE_QUEUE_TABLE,
                            values,
                            OfflineQueueColumns.ID_COLUMN + "=?",
                            new String[]{offlineRequestEntry.getId() + ""}
                    ) == -1)
                        throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
                } else{
                    // The returned entry is the same object, now carrying its generated id.
                    transactionRegisterEntry.setOfflineQueueEntry(insertOfflineQueueEntry(offlineRequestEntry));
                }
            }


            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return transactionRegisterEntry;
    }

    /**
     * A null completion details or linked refunds clears the column. A null user reference, date
     * time or completion state leaves the stored value unchanged.
     */
    TransactionRegisterEntry updateTransactionRegisterEntry(TransactionRegisterEntry transactionRegisterEntry) throws ChipDnaMobileException {
        database.beginTransaction();

        try {
            ContentValues values = new ContentValues();

            // Update the user reference only when one is set
            if(transactionRegisterEntry.getUserReference() != null) {
                values.put(TransactionRegisterColumns.USER_REFERENCE_COLUMN,
                        transactionRegisterEntry.getUserReference());
            }

            values.put(TransactionRegisterColumns.AMOUNT_COLUMN, transactionRegisterEntry.getAmount());
            values.put(TransactionRegisterColumns.GRATUITY_COLUMN, transactionRegisterEntry.getGratuity());
            values.put(TransactionRegisterColumns.ENVIRONMENT_COLUMN, transactionRegisterEntry.getEnvironment());
            values.put(TransactionRegisterColumns.CURRENCY_COLUMN, serializeCurrency(transactionRegisterEntry.getCurrency()));
            values.put(TransactionRegisterColumns.STATE_COLUMN,
                    String.valueOf(transactionRegisterEntry.getState()));
            values.put(TransactionRegisterColumns.TRANSACTION_TYPE_COLUMN,
                    String.valueOf(transactionRegisterEntry.getTransactionType()));
            // Transaction details are written on every update, unlike the completion details just
            // below.
            values.put(TransactionRegisterColumns.TRANSACTION_DETAILS_COLUMN,
                    Base64.encodeBytes(serialize(transactionRegisterEntry.getTransactionDetails())));
            if(transactionRegisterEntry.getDateTime() != null) {
                values.put(TransactionRegisterColumns.DATE_TIME_COLUMN,
                        transactionRegisterEntry.getDateTime());
            }
            if(transactionRegisterEntry.getCompletionDetails() != null) {
                values.put(TransactionRegisterColumns.COMPLETION_DATA_COLUMN,
                        Base64.encodeBytes(serialize(transactionRegisterEntry.getCompletionDetails())));
            } else {
                values.putNull(TransactionRegisterColumns.COMPLETION_DATA_COLUMN);
            }
            values.put(TransactionRegisterColumns.RESULT_COLUMN,
                    String.valueOf(transactionRegisterEntry.getResult()));
            values.put(TransactionRegisterColumns.CLOSED_COLUMN,
                    transactionRegisterEntry.isClosed());
            values.put(TransactionRegisterColumns.TERMINAL_ID_COLUMN,
                    transactionRegisterEntry.getTerminalId());
            values.put(TransactionRegisterColumns.TRANSACTION_KEY_COLUMN,
                    transactionRegisterEntry.getTransactionKey());

            if(transactionRegisterEntry.getLinkedRefunds() != null) {
                values.put(TransactionRegisterColumns.LINKED_REFUNDS_COLUMN,
                        transactionRegisterEntry.getLinkedRefunds());
            } else {
                values.putNull(TransactionRegisterColumns.LINKED_REFUNDS_COLUMN);
            }

            if(transactionRegisterEntry.getCompletionState() != null){
                values.put(TransactionRegisterColumns.COMPLETION_STATE_COLUMN,
                        String.valueOf(transactionRegisterEntry.getCompletionState()));
                values.put(TransactionRegisterColumns.COMPLETION_STATE_DATE_TIME_COLUMN, transactionRegisterEntry.getCompletionStateDateTime());
            }

            // update returns the number of rows changed, so an unknown id changes nothing and does
            // not throw.
            if (database.update(
                    TableNames.TRANSACTION_REGISTER_TABLE,
                    values,
                    TransactionRegisterColumns.ID_COLUMN + "=?",
                    new String[]{transactionRegisterEntry.getId() + ""}
            ) == -1)
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);

            OfflineQueueEntry offlineRequestEntry = transactionRegisterEntry.getOfflineQueueEntry();

            if(offlineRequestEntry != null) {
                // Links the queue entry to this register row before it is saved.
                offlineRequestEntry.setRegisterId(transactionRegisterEntry.getId());

                OfflineQueueEntry savedOfflineRequestEntry;

                // An id above 0 means the entry already exists and gets a full update. Otherwise
                // it is inserted as new.
                if(offlineRequestEntry.getId() > 0)
                    savedOfflineRequestEntry = saveOfflineQueueEntry(offlineRequestEntry);
                else
                    savedOfflineRequestEntry = insertOfflineQueueEntry(offlineRequestEntry);

                transactionRegisterEntry.setOfflineQueueEntry(savedOfflineRequestEntry);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return transactionRegisterEntry;
    }

    /**
     * Returns the newest non-declined entry for the reference, ordered by date_time text
     * descending.
     */
    TransactionRegisterEntry getLatestTransaction(String userReference) throws ChipDnaMobileException {
        return readTransactionRegisterEntry(
                database.query(
                        TableNames.TRANSACTION_REGISTER_TABLE,
                        new String[]{
                                TransactionRegisterColumns.ID_COLUMN,
                                TransactionRegisterColumns.USER_REFERENCE_COLUMN,
                                TransactionRegisterColumns.AMOUNT_COLUMN,
                                TransactionRegisterColumns.GRATUITY_COLUMN,
                                TransactionRegisterColumns.ENVIRONMENT_COLUMN,
                                TransactionRegisterColumns.CURRENCY_COLUMN,
                                TransactionRegisterColumns.STATE_COLUMN,
                                TransactionRegisterColumns.TRANSACTION_TYPE_COLUMN,
                                TransactionRegisterColumns.TRANSACTION_DETAILS_COLUMN,
                                TransactionRegisterColumns.COMPLETION_DATA_COLUMN,
                                TransactionRegisterColumns.RESULT_COLUMN,
                                TransactionRegisterColumns.CLOSED_COLUMN,
                                TransactionRegisterColumns.TERMINAL_ID_COLUMN,
                                TransactionRegisterColumns.TRANSACTION_KEY_COLUMN,
                                TransactionRegisterColumns.LINKED_REFUNDS_COLUMN,
                                TransactionRegisterColumns.DATE_TIME_COLUMN,
                                TransactionRegisterColumns.COMPLETION_STATE_COLUMN,
                                TransactionRegisterColumns.COMPLETION_STATE_DATE_TIME_COLUMN
                        },
                        String.format("%s=? AND %s != ?", TransactionRegisterColumns.USER_REFERENCE_COLUMN, TransactionRegisterColumns.RESULT_COLUMN),
                        new String[]{
                                userReference,
                                TransactionRegisterEntry.TransactionResult.Declined.name(),
                        },
                        null,
                        null,
                        String.format("%s Collate NOCASE DESC",
                                TransactionRegisterColumns.DATE_TIME_COLUMN
                        )
                )
        );
    }

    /**
     * Unlike getLatestTransaction, declined entries are included. The newest date_time text still
     * comes first.
     */
    TransactionRegisterEntry getTransactionByUserReference(String userReference) throws ChipDnaMobileException {
        return readTransactionRegisterEntry(
                database.query(
                        TableNames.TRANSACTION_REGISTER_TABLE,
                        new String[]{
                                TransactionRegisterColumns.ID_COLUMN,
                                TransactionRegisterColumns.USER_REFERENCE_COLUMN,
                                TransactionRegisterColumns.AMOUNT_COLUMN,
                                TransactionRegisterColumns.GRATUITY_COLUMN,
                                TransactionRegisterColumns.ENVIRONMENT_COLUMN,
                                TransactionRegisterColumns.CURRENCY_COLUMN,
                                TransactionRegisterColumns.STATE_COLUMN,
                                TransactionRegisterColumns.TRANSACTION_TYPE_COLUMN,
                                TransactionRegisterColumns.TRANSACTION_DETAILS_COLUMN,
                                TransactionRegisterColumns.COMPLETION_DATA_COLUMN,
                                TransactionRegisterColumns.RESULT_COLUMN,
                                TransactionRegisterColumns.CLOSED_COLUMN,
                                TransactionRegisterColumns.TERMINAL_ID_COLUMN,
                                TransactionRegisterColumns.TRANSACTION_KEY_COLUMN,
                                TransactionRegisterColumns.LINKED_REFUNDS_COLUMN,
                                TransactionRegisterColumns.DATE_TIME_COLUMN,
                                TransactionRegisterColumns.COMPLETION_STATE_COLUMN,
                                TransactionRegisterColumns.COMPLETION_STATE_DATE_TIME_COLUMN
                        },
                        String.format("%s=?", TransactionRegisterColumns.USER_REFERENCE_COLUMN),
                        new String[]{
                                userReference
                        },
                        null,
                        null,
                        String.format("%s Collate NOCASE DESC",
                                TransactionRegisterColumns.DATE_TIME_COLUMN
                        )
                )
        );
    }

    /**
     * Reads only the first row and closes the cursor in every case. The queue entry is looked up
     * while the cursor is still open.
     */
    private TransactionRegisterEntry readTransactionRegisterEntry(Cursor c) throws ChipDnaMobileException {
        if (c == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }

        TransactionRegisterEntry transactionRegisterEntry = null;

        try {
            if (c.moveToFirst()) {
                transactionRegisterEntry = new TransactionRegisterEntry();

                transactionRegisterEntry.setId(
                        c.getLong(
                                c.getColumnIndex(
                                        TransactionRegisterColumns.ID_COLUMN
                                )
                        )
                );
                transactionRegisterEntry.setUserReference(
                        c.getString(
                                c.getColumnIndex(
                                        TransactionRegisterColumns.USER_REFERENCE_COLUMN
                                )
                        )
                );
                transactionRegisterEntry.setAmount(
                        c.getString(
                                c.getColumnIndex(
                                        TransactionRegisterColumns.AMOUNT_COLUMN
                                )
                        )
                );
                transactionRegisterEntry.setGratuity(
                        c.getString(
                                c.getColumnIndex(
                                        TransactionRegisterColumns.GRATUITY_COLUMN
                                )
                        )
                );
                transactionRegisterEntry.setEnvironment(
                        c.getString(
                                c.getColumnIndex(
                                        TransactionRegisterColumns.ENVIRONMENT_COLUMN
                                )
                        )
                );
                transactionRegisterEntry.setTerminalId(
                        c.getString(
                                c.getColumnIndex(
                                        TransactionRegisterColumns.TERMINAL_ID_COLUMN
                                )
                        )
                );
                transactionRegisterEntry.setTransactionKey(
                        c.getString(
                                c.getColumnIndex(
                                        TransactionRegisterColumns.TRANSACTION_KEY_COLUMN
                                )
                        )
                );
                transactionRegisterEntry.setLinkedRefunds(
                        c.getString(
                                c.getColumnIndex(
                                        TransactionRegisterColumns.LINKED_REFUNDS_COLUMN
                                )
                        )
                );
                transactionRegisterEntry.setDateTime(
                        c.getString(
                                c.getColumnIndex(
                                        TransactionRegisterColumns.DATE_TIME_COLUMN
                                )
                        )
                );

                String currencyColumnValue =
                        c.getString(
                                c.getColumnIndex(
                                        TransactionRegisterColumns.CURRENCY_COLUMN
                                )
                        );

                // An empty or NULL currency leaves the entry's currency unset.
                if (currencyColumnValue != null && currencyColumnValue.length() > 0) {

                    transactionRegisterEntry.setCurrency(
                            parseCurrency(currencyColumnValue)
                    );
                }

                String stateColumnValue = c.getString(
                        c.getColumnIndex(
                                TransactionRegisterColumns.STATE_COLUMN
                        )
                );

                // The state text must match a TransactionState name, or valueOf throws
                // IllegalArgumentException out of this method.
                if (stateColumnValue != null && stateColumnValue.length() > 0) {

                    transactionRegisterEntry.setState(
                            Enum.valueOf(
                                    TransactionRegisterEntry.TransactionState.class, stateColumnValue
                            )
                    );
                }

                String transactionTypeColumnValue = c.getString(
                        c.getColumnIndex(
                                TransactionRegisterColumns.TRANSACTION_TYPE_COLUMN
                        )
                );
                if (transactionTypeColumnValue != null && transactionTypeColumnValue.length() > 0) {

                    transactionRegisterEntry.setTransactionType(
                            Enum.valueOf(
                                    TransactionRegisterEntry.TransactionType.class,
                                    transactionTypeColumnValue
                            )
                    );
                }

                String transactionDetailsColumnValue = c.getString(
                        c.getColumnIndex(
                                TransactionRegisterColumns.TRANSACTION_DETAILS_COLUMN
                        )
                );
                if (transactionDetailsColumnValue != null && transactionDetailsColumnValue.length() > 0) {
                    Object object;
                    try {
                        // Base64.decode reverses the encoding done on write. Its IOException
                        // becomes FailedToRead.
                        object = deserialize(Base64.decode(transactionDetailsColumnValue));
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
                    }

                    // deserialize yields null on a bad payload, so the details become null instead
                    // of failing. An object of another type would throw ClassCastException.
                    transactionRegisterEntry.setTransactionDetails((TransactionDetails) object);
                }

                String completionDetailsColumnValue = c.getString(
                        c.getColumnIndex(
                                TransactionRegisterColumns.COMPLETION_DATA_COLUMN
                        )
                );
                if (completionDetailsColumnValue != null && completionDetailsColumnValue.length() > 0) {
                    Object object;
                    try {
                        object = deserialize(Base64.decode(completionDetailsColumnValue));
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
                    }

                    transactionRegisterEntry.setCompletionDetails((CompletionDetails) object);
                }

                String resultColumnValue = c.getString(
                        c.getColumnIndex(
                                TransactionRegisterColumns.RESULT_COLUMN
                        )
                );
                if (resultColumnValue != null && resultColumnValue.length() > 0) {

                    transactionRegisterEntry.setResult(
                            Enum.valueOf(
                                    TransactionRegisterEntry.TransactionResult.class,
                                    resultColumnValue
                            )
                    );
                }

                String closedColumnValue = c.getString(
                        c.getColumnIndex(
                                TransactionRegisterColumns.CLOSED_COLUMN
                        )
                );
                if (closedColumnValue != null && closedColumnValue.length() > 0) {
                    // The closed flag is bound as a boolean on write. Only a stored "1" reads back
                    // as true.
                    transactionRegisterEntry.setClosed(closedColumnValue.equals("1"));
                }

                String transactionCompletionState = c.getString(
                        c.getColumnIndex(
                                TransactionRegisterColumns.COMPLETION_STATE_COLUMN
                        )
                );
                // The completion date is read only when a completion state is present, matching
                // how the writes pair the two columns.
                if (transactionCompletionState != null && transactionCompletionState.length() > 0) {
                    transactionRegisterEntry.setCompletionState(
                            Enum.valueOf(
                                    TransactionRegisterEntry.CompletionState.class,
                                    transactionCompletionState
                            )
                    );
                    transactionRegisterEntry.setCompletionStateDateTime(
                            c.getString(c.getColumnIndex(TransactionRegisterColumns.COMPLETION_STATE_DATE_TIME_COLUMN)));
                }

                transactionRegisterEntry.setOfflineQueueEntry(getOfflineQueueEntryByRegisterId(transactionRegisterEntry.getId()));
            }
        }
        finally {
            c.close();
        }
        return transactionRegisterEntry;
    }

    long getPendingTotal() throws ChipDnaMobileException {
        return getTotalAmount(OfflineQueueEntry.OfflineRequestState.Pending);
    }

    /**
     * Sums amount plus gratuity, in the stored integer units, over non-declined register rows
     * joined to queue entries in the given state. Rows are joined on user_reference, so a queue
     * entry without one is not counted. A null or non-numeric amount makes parseLong throw.
     */
    long getTotalAmount(OfflineQueueEntry.OfflineRequestState state) throws ChipDnaMobileException {
        long total = 0;

        // Excludes RecoveryVoid and DeviceEvent queue types and declined register rows, using the
        // four bound values below.
        String queryString = String.format("SELECT reg_tab.%1$s, reg_tab.%2$s FROM %3$s AS reg_tab INNER JOIN %4$s oq_tab ON reg_tab.%5$s=oq_tab.%6$s WHERE oq_tab.%7$s=? AND oq_tab.%8$s!=? AND oq_tab.%8$s!=? AND reg_tab.%9$s!=?;",
                TransactionRegisterColumns.AMOUNT_COLUMN,
                TransactionRegisterColumns.GRATUITY_COLUMN,
                TableNames.TRANSACTION_REGISTER_TABLE,
                TableNames.OFFLINE_QUEUE_TABLE,
                TransactionRegisterColumns.USER_REFERENCE_COLUMN,
                OfflineQueueColumns.USER_REFERENCE_COLUMN,
                OfflineQueueColumns.STATE_COLUMN,
                OfflineQueueColumns.TYPE_COLUMN,
                TransactionRegisterColumns.RESULT_COLUMN);

        Cursor c = database.rawQuery(
                queryString,
                new String[]{
                        state.name(),
                        OfflineRequest.OfflineRequestType.RecoveryVoid.name(),
                        OfflineRequest.OfflineRequestType.DeviceEvent.name(),
                        TransactionResultEnum.Declined.name()
                });

        if (c == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }
        try {
            if (c.moveToFirst()) {
                do {
                    String amountFromDB = c.getString(c.getColumnIndex(TransactionRegisterColumns.AMOUNT_COLUMN));
                    String gratuityFromDB = c.getString(c.getColumnIndex(TransactionRegisterColumns.GRATUITY_COLUMN));

                    // For example, amount 1000 with gratuity 150 adds 1150 to the total.
                    total += Long.parseLong(amountFromDB) + Long.parseLong(gratuityFromDB);
                }
                while (c.moveToNext());
            }

        } finally {

            c.close();
        }
        return total;
    }

    /**
     * Per-type totals of amount plus gratuity. Sale rows count Offline and DeferredAuth as Sale,
     * and Refund rows count Refund and DeferredAuth as Refund. VoiceReferral entries fall into no
     * bucket. All six keys are always present, and a key with no rows holds 0.
     */
    HashMap<OfflineRequest.CEMOfflineRequestType, Long> getTransactionTotals(OfflineQueueEntry.OfflineRequestState state) throws ChipDnaMobileException{


        String queryString = String.format("SELECT reg_tab.%1$s, reg_tab.%2$s, reg_tab.%3$s, oq_tab.%4$s FROM %5$s AS reg_tab INNER JOIN %6$s oq_tab ON reg_tab.%7$s=oq_tab.%8$s WHERE oq_tab.%9$s=? AND oq_tab.%10$s!=? AND oq_tab.%10$s!=? AND reg_tab.%11$s!=?;",
                TransactionRegisterColumns.AMOUNT_COLUMN,
                TransactionRegisterColumns.GRATUITY_COLUMN,
                TransactionRegisterColumns.TRANSACTION_TYPE_COLUMN,
                OfflineQueueColumns.TYPE_COLUMN,
                TableNames.TRANSACTION_REGISTER_TABLE,
                TableNames.OFFLINE_QUEUE_TABLE,
                TransactionRegisterColumns.USER_REFERENCE_COLUMN,
                OfflineQueueColumns.USER_REFERENCE_COLUMN,
                OfflineQueueColumns.STATE_COLUMN,
                OfflineQueueColumns.TYPE_COLUMN,
                TransactionRegisterColumns.RESULT_COLUMN);

        Cursor c = database.rawQuery(
                queryString,
                new String[]{
                        String.valueOf(state),
                        OfflineRequest.OfflineRequestType.RecoveryVoid.name(),
                        OfflineRequest.OfflineRequestType.DeviceEvent.name(),
                        TransactionResultEnum.Declined.name()
                });

        if (c == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }
        try {

            HashMap<OfflineRequest.CEMOfflineRequestType, Long> totals = new HashMap<>();

            long pendingSaleAmount = 0;
            long pendingSaleConfAmount = 0;
            long pendingSaleVoidAmount = 0;
            long pendingRefundAmount = 0;
            long pendingRefundConfAmount = 0;
            long pendingRefundVoidAmount = 0;

            if (c.moveToFirst()) {
                do {
                    String storeAmount = c.getString(c.getColumnIndex(TransactionRegisterColumns.AMOUNT_COLUMN));
                    String storeGratuity = c.getString(c.getColumnIndex(TransactionRegisterColumns.GRATUITY_COLUMN));
                    String storeTransactionTypeName = c.getString(c.getColumnIndex(TransactionRegisterColumns.TRANSACTION_TYPE_COLUMN));
                    TransactionRegisterEntry.TransactionType storeTransactionType =
                            Enum.valueOf(TransactionRegisterEntry.TransactionType.class, storeTransactionTypeName);
                    String column_value_type = c.getString(c.getColumnIndex(OfflineQueueColumns.TYPE_COLUMN));
                    OfflineRequest.OfflineRequestType storeRequestType =
                            Enum.valueOf(OfflineRequest.OfflineRequestType.class, column_value_type);

                    // For example, a Sale row with amount 500 and gratuity 0 queued as
                    // DeferredAuth adds 500 to the Sale total. The same row queued as
                    // VoiceReferral adds nothing.
                    if (storeTransactionType == TransactionRegisterEntry.TransactionType.Sale) {

                        switch (storeRequestType) {
                            case Conf:
                                pendingSaleConfAmount += Long.parseLong(storeAmount) + Long.parseLong(storeGratuity);
                                break;
                            case Offline:
                            case DeferredAuth:
                                pendingSaleAmount += Long.parseLong(storeAmount) + Long.parseLong(storeGratuity);
                                break;
                            case Void:
                                pendingSaleVoidAmount += Long.parseLong(storeAmount) + Long.parseLong(storeGratuity);
                                break;
                        }

                    } else if (storeTransactionType == TransactionRegisterEntry.TransactionType.Refund) {

                        switch (storeRequestType) {
                            case Conf:
                                pendingRefundConfAmount += Long.parseLong(storeAmount) + Long.parseLong(storeGratuity);
                                break;
                            case Refund:
                            case DeferredAuth:
                                pendingRefundAmount += Long.parseLong(storeAmount) + Long.parseLong(storeGratuity);
                                break;
                            case Void:
                                pendingRefundVoidAmount += Long.parseLong(storeAmount) + Long.parseLong(storeGratuity);
                                break;
                        }
                    }
                }
                while (c.moveToNext());
            }

            totals.put(OfflineRequest.CEMOfflineRequestType.Sale, pendingSaleAmount);
            totals.put(OfflineRequest.CEMOfflineRequestType.SaleConf, pendingSaleConfAmount);
            totals.put(OfflineRequest.CEMOfflineRequestType.SaleVoid, pendingSaleVoidAmount);
            totals.put(OfflineRequest.CEMOfflineRequestType.Refund, pendingRefundAmount);
            totals.put(OfflineRequest.CEMOfflineRequestType.RefundConf, pendingRefundConfAmount);
            totals.put(OfflineRequest.CEMOfflineRequestType.RefundVoid, pendingRefundVoidAmount);

            return totals;

        } finally {

            c.close();
        }
    }


    /**
     * Same grouping as getTransactionTotals, but counts rows instead of summing amounts.
     */
    HashMap<OfflineRequest.CEMOfflineRequestType, Long> getTransactionCounts(OfflineQueueEntry.OfflineRequestState state) throws ChipDnaMobileException{

        String queryString = String.format("SELECT reg_tab.%1$s, oq_tab.%2$s FROM %3$s AS reg_tab INNER JOIN %4$s oq_tab ON reg_tab.%5$s=oq_tab.%6$s WHERE oq_tab.%7$s=? AND oq_tab.%8$s!=? AND oq_tab.%8$s!=? AND reg_tab.%9$s!=?;",
                TransactionRegisterColumns.TRANSACTION_TYPE_COLUMN,
                OfflineQueueColumns.TYPE_COLUMN,
                TableNames.TRANSACTION_REGISTER_TABLE,
                TableNames.OFFLINE_QUEUE_TABLE,
                TransactionRegisterColumns.USER_REFERENCE_COLUMN,
                OfflineQueueColumns.USER_REFERENCE_COLUMN,
                OfflineQueueColumns.STATE_COLUMN,
                OfflineQueueColumns.TYPE_COLUMN,
                TransactionRegisterColumns.RESULT_COLUMN);

        Cursor c = database.rawQuery(
                queryString,
                new String[]{
                        String.valueOf(state),
                        OfflineRequest.OfflineRequestType.RecoveryVoid.name(),
                        OfflineRequest.OfflineRequestType.DeviceEvent.name(),
                        TransactionResultEnum.Declined.name()
                });

        if (c == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }
        try {

            HashMap<OfflineRequest.CEMOfflineRequestType, Long> totals = new HashMap<>();

            long pendingSaleAmount = 0;
            long pendingSaleConfAmount = 0;
            long pendingSaleVoidAmount = 0;
            long pendingRefundAmount = 0;
            long pendingRefundConfAmount = 0;
            long pendingRefundVoidAmount = 0;

            if (c.moveToFirst()) {
                do {
                    String storeTransactionTypeName = c.getString(c.getColumnIndex(TransactionRegisterColumns.TRANSACTION_TYPE_COLUMN));
                    TransactionRegisterEntry.TransactionType storeTransactionType =
                            Enum.valueOf(TransactionRegisterEntry.TransactionType.class, storeTransactionTypeName);
                    String column_value_type = c.getString(c.getColumnIndex(OfflineQueueColumns.TYPE_COLUMN));
                    OfflineRequest.OfflineRequestType storeRequestType =
                            Enum.valueOf(OfflineRequest.OfflineRequestType.class, column_value_type);

                    // For example, two Sale rows queued as Offline and one queued as Conf give
                    // Sale 2 and SaleConf 1.
                    if (storeTransactionType == TransactionRegisterEntry.TransactionType.Sale) {

                        switch (storeRequestType) {
                            case Conf:
                                pendingSaleConfAmount++;
                                break;
                            case Offline:
                            case DeferredAuth:
                                pendingSaleAmount++;
                                break;
                            case Void:
                                pendingSaleVoidAmount++;
                                break;
                        }

                    } else if (storeTransactionType == TransactionRegisterEntry.TransactionType.Refund) {

                        switch (storeRequestType) {
                            case Conf:
                                pendingRefundConfAmount++;
                                break;
                            case Refund:
                            case DeferredAuth:
                                pendingRefundAmount++;
                                break;
                            case Void:
                                pendingRefundVoidAmount++;
                                break;
                        }
                    }
                }
                while (c.moveToNext());
            }

            totals.put(OfflineRequest.CEMOfflineRequestType.Sale, pendingSaleAmount);
            totals.put(OfflineRequest.CEMOfflineRequestType.SaleConf, pendingSaleConfAmount);
            totals.put(OfflineRequest.CEMOfflineRequestType.SaleVoid, pendingSaleVoidAmount);
            totals.put(OfflineRequest.CEMOfflineRequestType.Refund, pendingRefundAmount);
            totals.put(OfflineRequest.CEMOfflineRequestType.RefundConf, pendingRefundConfAmount);
            totals.put(OfflineRequest.CEMOfflineRequestType.RefundVoid, pendingRefundVoidAmount);

            return totals;

        } finally {

            c.close();
        }

    }

    long getPendingCount() throws ChipDnaMobileException {
        return countOfflineQueueEntries(OfflineQueueEntry.OfflineRequestState.Pending);
    }

    /**
     * Counts queue entries directly, without the register join. Entries with no user reference or
     * a declined register row are therefore counted, unlike in getTotalAmount.
     */
    long countOfflineQueueEntries(OfflineQueueEntry.OfflineRequestState state) throws ChipDnaMobileException{

        String queryString = String.format("SELECT count(*) FROM %1$s WHERE %2$s=? AND %3$s!=? AND %3$s!=?;",
                TableNames.OFFLINE_QUEUE_TABLE,
                OfflineQueueColumns.STATE_COLUMN,
                OfflineQueueColumns.TYPE_COLUMN);

        long count = DatabaseUtils.longForQuery(
                database,
                queryString,
                new String[]{
                        String.valueOf(state),
                        String.valueOf(OfflineRequest.OfflineRequestType.RecoveryVoid),
                        String.valueOf(OfflineRequest.OfflineRequestType.DeviceEvent)
                });

        // longForQuery on count(*) returns zero or more, so this check never passes.
        if(count == -1)
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);

        return count;
    }

    /**
     * Date of the earliest pending entry, or null when the queue has none.
     */
    String getOldestPendingDateTime() throws ChipDnaMobileException{

        String rtn = null;

        String queryString = String.format("SELECT date_time FROM %1$s WHERE %2$s=? AND %3$s!=? AND %3$s!=? ORDER BY date_time Collate NOCASE",
                TableNames.OFFLINE_QUEUE_TABLE,
                OfflineQueueColumns.STATE_COLUMN,
                OfflineQueueColumns.TYPE_COLUMN);

        Cursor c = database.rawQuery(
                queryString,
                new String[]{
                        String.valueOf(OfflineQueueEntry.OfflineRequestState.Pending),
                        String.valueOf(OfflineRequest.OfflineRequestType.RecoveryVoid),
                        String.valueOf(OfflineRequest.OfflineRequestType.DeviceEvent)
                });

        if (c == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }
        try {
            if (c.moveToFirst()) {
                rtn = c.getString(c.getColumnIndex(OfflineQueueColumns.DATE_TIME_COLUMN));
            }
        } finally {
            c.close();
        }
        return rtn;
    }

    /**
     * Used only during upgrade. Null server timeout, auth type, scope or state throws while
     * parsing, and the cursor is then not closed. Live mode is true only for "YES", in any case.
     */
    private List<OfflineTransactionRecord> readOfflineRecords(SQLiteDatabase sqLiteDatabase) throws ChipDnaMobileException {

        Cursor c =
                sqLiteDatabase.query(
                        TableNames.OFFLINE_RECORDS_TABLE,
                        new String[]{
                                OfflineRecordColumns.GUID_COLUMN,
                                OfflineRecordColumns.DATE_AND_TIME_COLUMN,
                                OfflineRecordColumns.LAST_RETRY_DATE_AND_TIME_COLUMN,
                                OfflineRecordColumns.SERVER_URL_COLUMN,
                                OfflineRecordColumns.SERVER_TIMEOUT_COLUMN,
                                OfflineRecordColumns.REQUEST_XML_COLUMN,
                                OfflineRecordColumns.AMOUNT_COLUMN,
                                OfflineRecordColumns.GRATUITY_COLUMN,
                                OfflineRecordColumns.REFERENCE_COLUMN,
                                OfflineRecordColumns.TYPE_COLUMN,
                                OfflineRecordColumns.AUTH_TYPE_COLUMN,
                                OfflineRecordColumns.ERROR_CODES_COLUMN,
                                OfflineRecordColumns.SCOPE_COLUMN,
                                OfflineRecordColumns.LINKED_CARD_EASE_REF_COLUMN,
                                OfflineRecordColumns.STATE_COLUMN,
                                OfflineRecordColumns.LIVE_MODE_COLUMN
                        },
                        null,
                        null,
                        null,
                        null,
                        null
                );

        if (c == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }

        List<OfflineTransactionRecord> transactionRecords = new ArrayList<>();

        if (c.moveToFirst()) {
            do {
                int guid =
                        c.getInt(
                                c.getColumnIndex(OfflineRecordColumns.GUID_COLUMN)
                        );

                String dateAndTime =
                        c.getString(
                                c.getColumnIndex(
                                        OfflineRecordColumns.DATE_AND_TIME_COLUMN
                                )
                        );

                String lastRetryDateAndTime =
                        c.getString(
                                c.getColumnIndex(
                                        OfflineRecordColumns.LAST_RETRY_DATE_AND_TIME_COLUMN
                                )
                        );

                String serverUrl =
                        c.getString(
                                c.getColumnIndex(
                                        OfflineRecordColumns.SERVER_URL_COLUMN
                                )
                        );

                int serverTimeout =
                        Integer.parseInt(
                                c.getString(
                                        c.getColumnIndex(
                                                OfflineRecordColumns.SERVER_TIMEOUT_COLUMN
                                        )
                                )
                        );

                String requestXml =
                        c.getString(
                                c.getColumnIndex(
                                        OfflineRecordColumns.REQUEST_XML_COLUMN
                                )
                        );

                String amount =
                        c.getString(
                                c.getColumnIndex(
                                        OfflineRecordColumns.AMOUNT_COLUMN
                                )
                        );

                String gratuity =
                        c.getString(
                                c.getColumnIndex(
                                        OfflineRecordColumns.GRATUITY_COLUMN
                                )
                        );

                String reference =
                        c.getString(
                                c.getColumnIndex(
                                        OfflineRecordColumns.REFERENCE_COLUMN
                                )
                        );

                String type =
                        c.getString(
                                c.getColumnIndex(
                                        OfflineRecordColumns.TYPE_COLUMN
                                )
                        );

                OfflineTransactionRecord.AuthType authType =
                        OfflineTransactionRecord.AuthType.valueOf(
                                c.getString(
                                        c.getColumnIndex(
                                                OfflineRecordColumns.AUTH_TYPE_COLUMN
                                        )
                                )
                        );
                CCInternalOfflineRequestType requestType;

                // The type text must name a CCInternalOfflineRequestType constant, such as
                // SaleConf.
                requestType = Enum.valueOf(CCInternalOfflineRequestType.class, type);

                String errorCodes =
                        c.getString(
                                c.getColumnIndex(
                                        OfflineRecordColumns.ERROR_CODES_COLUMN
                                )
                        );

                String scope = c.getString(
                        c.getColumnIndex(
                                OfflineRecordColumns.SCOPE_COLUMN
                        )
                );

                OfflineTransactionRecord.Scope verifiedScope = Enum.valueOf(
                        OfflineTransactionRecord.Scope.class,
                        scope
                );

                String linkedCardEaseRef = c.getString(
                        c.getColumnIndex(
                                OfflineRecordColumns.LINKED_CARD_EASE_REF_COLUMN
                        )
                );

                String state =
                        c.getString(
                                c.getColumnIndex(
                                        OfflineRecordColumns.STATE_COLUMN
                                )
                        );

                OfflineRequest.CEMOfflineRequestState verifiedState =
                        Enum.valueOf(OfflineRequest.CEMOfflineRequestState.class, state);

                String liveMode =
                        c.getString(
                                c.getColumnIndex(
                                        OfflineRecordColumns.LIVE_MODE_COLUMN
                                )
                        );


                OfflineTransactionRecord offlineTransactionRecord =
                        new OfflineTransactionRecord(
                                dateAndTime,
                                amount,
                                gratuity,
                                reference,
                                serverUrl,
                                serverTimeout,
                                requestType,
                                verifiedState,
                                requestXml,
                                authType,
                                verifiedScope,
                                linkedCardEaseRef);

                // guid, last retry and error codes are not constructor arguments, so they are set
                // afterwards.
                offlineTransactionRecord.setGuid(guid);
                offlineTransactionRecord.setLastRetry(lastRetryDateAndTime);
                offlineTransactionRecord.setErrorCodes(errorCodes);
                offlineTransactionRecord.setLiveMode("YES".equalsIgnoreCase(liveMode));

                transactionRecords.add(offlineTransactionRecord);
            }
            while (c.moveToNext());
        }

        c.close();

        return transactionRecords;
    }

    /**
     * Used only during upgrade. A null timeout or state throws here.
     */
    private List<DeviceEventEntry> readDeviceEventRecords(SQLiteDatabase sqLiteDatabase) throws ChipDnaMobileException {

        Cursor c =
                sqLiteDatabase.query(
                        TableNames.DEVICE_EVENT_RECORDS_TABLE,
                        new String[]{
                                OfflineRecordColumns.GUID_COLUMN,
                                OfflineRecordColumns.DATE_AND_TIME_COLUMN,
                                OfflineRecordColumns.LAST_RETRY_DATE_AND_TIME_COLUMN,
                                OfflineRecordColumns.SERVER_URL_COLUMN,
                                OfflineRecordColumns.SERVER_TIMEOUT_COLUMN,
                                OfflineRecordColumns.REQUEST_XML_COLUMN,
                                OfflineRecordColumns.ERROR_CODES_COLUMN,
                                OfflineRecordColumns.STATE_COLUMN
                        },
                        null,
                        null,
                        null,
                        null,
                        null
                );

        if (c == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }

        List<DeviceEventEntry> deviceEventRecords = new ArrayList<>();

        if (c.moveToFirst()) {
            do {
                int guid =
                        c.getInt(
                                c.getColumnIndex(OfflineRecordColumns.GUID_COLUMN)
                        );

                String dateAndTime =
                        c.getString(
                                c.getColumnIndex(
                                        OfflineRecordColumns.DATE_AND_TIME_COLUMN
                                )
                        );

                String lastRetryDateAndTime =
                        c.getString(
                                c.getColumnIndex(
                                        OfflineRecordColumns.LAST_RETRY_DATE_AND_TIME_COLUMN
                                )
                        );

                String serverUrl =
                        c.getString(
                                c.getColumnIndex(
                                        OfflineRecordColumns.SERVER_URL_COLUMN
                                )
                        );

                int serverTimeout =
                        Integer.parseInt(
                                c.getString(
                                        c.getColumnIndex(
                                                OfflineRecordColumns.SERVER_TIMEOUT_COLUMN
                                        )
                                )
                        );

                String requestXml =
                        c.getString(
                                c.getColumnIndex(
                                        OfflineRecordColumns.REQUEST_XML_COLUMN
                                )
                        );

                String errorCodes =
                        c.getString(
                                c.getColumnIndex(
                                        OfflineRecordColumns.ERROR_CODES_COLUMN
                                )
                        );

                String state =
                        c.getString(
                                c.getColumnIndex(
                                        OfflineRecordColumns.STATE_COLUMN
                                )
                        );

                OfflineRequest.CEMOfflineRequestState verifiedState =
                        Enum.valueOf(OfflineRequest.CEMOfflineRequestState.class, state);

                DeviceEventEntry mDeviceEventEntry = new DeviceEventEntry(requestXml, dateAndTime, serverUrl, serverTimeout, verifiedState );
                mDeviceEventEntry.setGuid(guid);
                mDeviceEventEntry.setLastRetry(lastRetryDateAndTime);
                mDeviceEventEntry.setErrors(errorCodes);

                deviceEventRecords.add(mDeviceEventEntry);
            }
            while (c.moveToNext());
        }

        c.close();

        return deviceEventRecords;
    }

    /**
     * device_id is the primary key, so inserting a device that already has a row fails and throws
     * FailedToWrite.
     */
    FirmwareUpdateRequest insertFirmwareUpdateRequest(FirmwareUpdateRequest firmwareUpdateRequest) throws ChipDnaMobileException {
        database.beginTransaction();

        try {
            ContentValues values = new ContentValues();

            values.put(FirmwareColumns.DEVICE_ID_COLUMN, firmwareUpdateRequest.getDeviceID());
            values.put(FirmwareColumns.UPDATE_AVAILABLE_DATE_COLUMN, firmwareUpdateRequest.getUpdateAvailableDate());
            // Flags are written as the words true and false, the exact text
            // getFirmwareUpdateRequest compares against.
            values.put(FirmwareColumns.UPDATE_REQUIRED_COLUMN, firmwareUpdateRequest.getUpdateRequired() ? "true" : "false");
            values.put(FirmwareColumns.UPDATE_INCOMPLETE_COLUMN, firmwareUpdateRequest.getUpdateIncomplete() ? "true" : "false");
            values.put(FirmwareColumns.UPDATE_COMPLETE_COLUMN,firmwareUpdateRequest.getUpdateComplete() ? "true" : "false");
            values.put(FirmwareColumns.LAST_ATTEMPTED_UPDATE_TIME_COLUMN, firmwareUpdateRequest.getLastAttemptedDateTime());
            values.put(FirmwareColumns.LAST_SUCCESSFUL_UPDATE_TIME_COLUMN,firmwareUpdateRequest.getLastSuccessfulDateTime());
            values.put(FirmwareColumns.FILES_TO_UPDATE_COLUMN, firmwareUpdateRequest.getFileRequiringUpdate());
            values.put(FirmwareColumns.TIME_FRAME_COLUMN, firmwareUpdateRequest.getTimeFrame());

            long id = database.insert(TableNames.FIRMWARE_PROPERTIES_TABLE, null, values);

            if (id == -1)
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);

            database.setTransactionSuccessful();
        } finally {

            database.endTransaction();
        }
        return firmwareUpdateRequest;
    }

    FirmwareUpdateRequest getFirmwareUpdateRequest(String deviceID) throws ChipDnaMobileException {

        FirmwareUpdateRequest firmwareUpdateRequest = null;

        Cursor cursor = database.query(
            TableNames.FIRMWARE_PROPERTIES_TABLE,
                new String[]{
                        FirmwareColumns.DEVICE_ID_COLUMN,
                        FirmwareColumns.UPDATE_AVAILABLE_DATE_COLUMN,
                        FirmwareColumns.UPDATE_REQUIRED_COLUMN,
                        FirmwareColumns.UPDATE_INCOMPLETE_COLUMN,
                        FirmwareColumns.UPDATE_COMPLETE_COLUMN,
                        FirmwareColumns.LAST_ATTEMPTED_UPDATE_TIME_COLUMN,
                        FirmwareColumns.LAST_SUCCESSFUL_UPDATE_TIME_COLUMN,
                        FirmwareColumns.FILES_TO_UPDATE_COLUMN,
                        FirmwareColumns.TIME_FRAME_COLUMN
                },
                String.format("%s=?", FirmwareColumns.DEVICE_ID_COLUMN),
                new String[]{
                        String.valueOf(deviceID)
                },
                null,
                null,
                null);

        if (cursor == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }
        try {
            // With no row for the device, this returns null instead of throwing.
            if (cursor.moveToFirst()) {
                // Flags are stored as "true" or "false". A null flag column throws
                // NullPointerException here.
                firmwareUpdateRequest = new FirmwareUpdateRequest(
                        cursor.getString(cursor.getColumnIndex(FirmwareColumns.DEVICE_ID_COLUMN)),
                        cursor.getString(cursor.getColumnIndex(FirmwareColumns.UPDATE_AVAILABLE_DATE_COLUMN)),
                        cursor.getString(cursor.getColumnIndex(FirmwareColumns.UPDATE_REQUIRED_COLUMN)).equals("true"),
                        cursor.getString(cursor.getColumnIndex(FirmwareColumns.UPDATE_INCOMPLETE_COLUMN)).equals("true"),
                        cursor.getString(cursor.getColumnIndex(FirmwareColumns.UPDATE_COMPLETE_COLUMN)).equals("true"),
                        cursor.getString(cursor.getColumnIndex(FirmwareColumns.LAST_ATTEMPTED_UPDATE_TIME_COLUMN)),
                        cursor.getString(cursor.getColumnIndex(FirmwareColumns.LAST_SUCCESSFUL_UPDATE_TIME_COLUMN)),
                        cursor.getString(cursor.getColumnIndex(FirmwareColumns.FILES_TO_UPDATE_COLUMN)),
                        cursor.getInt(cursor.getColumnIndex(FirmwareColumns.TIME_FRAME_COLUMN)));
            }
        }
        finally {
            cursor.close();
        }

        return firmwareUpdateRequest;
    }

    /**
     * Matches on device id and rewrites all columns. An unknown device changes nothing and does
     * not throw.
     */
    FirmwareUpdateRequest updateFirmwareUpdateRequest(SQLiteDatabase db, FirmwareUpdateRequest firmwareUpdateRequest) throws ChipDnaMobileException {
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();

            // device_id is written back with the same value it is matched on, so the key never
            // changes here.
            values.put(FirmwareColumns.DEVICE_ID_COLUMN, firmwareUpdateRequest.getDeviceID());
            values.put(FirmwareColumns.UPDATE_AVAILABLE_DATE_COLUMN, firmwareUpdateRequest.getUpdateAvailableDate());
            values.put(FirmwareColumns.UPDATE_REQUIRED_COLUMN, firmwareUpdateRequest.getUpdateRequired() ? "true" : "false");
            values.put(FirmwareColumns.UPDATE_INCOMPLETE_COLUMN, firmwareUpdateRequest.getUpdateIncomplete() ? "true" : "false");
            values.put(FirmwareColumns.UPDATE_COMPLETE_COLUMN,firmwareUpdateRequest.getUpdateComplete() ? "true" : "false");
            values.put(FirmwareColumns.LAST_ATTEMPTED_UPDATE_TIME_COLUMN,firmwareUpdateRequest.getLastAttemptedDateTime());
            values.put(FirmwareColumns.LAST_SUCCESSFUL_UPDATE_TIME_COLUMN,firmwareUpdateRequest.getLastSuccessfulDateTime());
            values.put(FirmwareColumns.FILES_TO_UPDATE_COLUMN,firmwareUpdateRequest.getFileRequiringUpdate());
            values.put(FirmwareColumns.TIME_FRAME_COLUMN,firmwareUpdateRequest.getTimeFrame());


            if (db.update(
                    TableNames.FIRMWARE_PROPERTIES_TABLE,
                    values,
                    FirmwareColumns.DEVICE_ID_COLUMN + "=?",
                    new String[]{firmwareUpdateRequest.getDeviceID() + ""}
            ) == -1)
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return firmwareUpdateRequest;
    }

    /**
     * Update only. A device without a row must first go through insertFirmwareUpdateRequest.
     */
    FirmwareUpdateRequest saveFirmwareUpdateRequest(FirmwareUpdateRequest firmwareUpdateRequest) throws ChipDnaMobileException {
        return updateFirmwareUpdateRequest(database, firmwareUpdateRequest);
    }

    /**
     * Removing a device that has no row deletes nothing and does not throw.
     */
    void deleteFirmwareUpdateRequest(FirmwareUpdateRequest firmwareUpdateRequest) throws ChipDnaMobileException {
        if (database.delete(
                TableNames.FIRMWARE_PROPERTIES_TABLE,
                FirmwareColumns.DEVICE_ID_COLUMN + "=?",
                new String[]
                        {firmwareUpdateRequest.getDeviceID() + ""}) == -1){
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
        }
    }
}
