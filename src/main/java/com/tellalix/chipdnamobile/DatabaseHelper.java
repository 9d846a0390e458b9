/*
 * Keeps the SDK's persistent state in one SQLCipher-encrypted SQLite file: key-value property
 * tables, stored device files, the transaction register, the offline request queue, smart POS
 * transaction references and firmware update records. initialise() must run first. It migrates any
 * legacy files, plaintext file to encrypted file and then encrypted file to the final file under
 * the app's files directory, and then builds the singleton. The singleton's constructor opens one
 * writable connection that every instance method shares until dispose() closes it. Opening
 * compares the stored user_version with DATABASE_VERSION and runs onCreate or the cumulative
 * onUpgrade steps inside one transaction. Register entries and offline queue entries are linked
 * through the queue's register_id column, and typed values are stored as text through paired
 * insert and select helpers.
 */
package com.tellalix.chipdnamobile;

import Base64.Base64;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDoneException;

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

import net.zetetic.database.DatabaseUtils;
import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

import timber.log.Timber;

/**
 * Singleton gateway: fetch() hands out the one instance made by initialise(), and all non-static
 * methods work on its shared connection in db, so none of them may be called after dispose()
 * closes it. SQLiteOpenHelper is extended, but getWritableDatabase is overridden, so the version
 * handling used is the one written in this class.
 */
class DatabaseHelper extends SQLiteOpenHelper {
  /**
   * Legacy unencrypted file; if it is present, createDatabase copies it into
   * DATABASE_NAME_ENCRYPTED and then deletes it.
   */
  private static final String DATABASE_NAME = "ChipDnaMobileProperties.db";
  /**
   * Intermediate encrypted file in the app's database directory; when present, createDatabase
   * exports it into the final file and then deletes it.
   */
  private static final String DATABASE_NAME_ENCRYPTED = "CardEaseMobilePropertiesE.db";
  /**
   * Final database file name, placed under CHIPDNA_PATH_COMPONENT inside the app's files directory
   * by getDatabaseFile rather than in the database directory.
   */
  private static final String CHIPDNA_DATABASE_NAME = "ChipDnaMobile.db";
  /**
   * Legacy file that is only ever deleted, during the first migration stage and by
   * deleteDatabases.
   */
  private static final String TMS_DATABASE_NAME = "TmsUpdateProperty.db";
  /**
   * Schema version stamped into user_version by getWritableDatabase. Raising it requires a
   * matching block at the end of onUpgrade, because a file at an older version is changed only by
   * the blocks whose condition its old version meets.
   */
  private static final int DATABASE_VERSION = 25;
  /**
   * Sub-directory of the files directory that holds the final database; built with File.separator
   * so it nests two levels on any platform.
   */
  private static final String CHIPDNA_PATH_COMPONENT = "NMI" + File.separator + "ChipDNA";

  static final String LAST_TRANSACTION_DETAILS_COLUMN = "last_transaction_details";
  static final String LAST_REFUND_DETAILS_COLUMN = "last_refund_details";

  /**
   * Columns of the files table. identifier alone is the primary key, so two files with the same
   * identifier cannot coexist even when their category or PIN pad type differ, although the
   * lookups below filter on all three.
   */
  private static final String FILES_TABLE_COLUMN_IDENTIFIER = "identifier";
  private static final String FILES_TABLE_COLUMN_VERSION = "version";
  private static final String FILES_TABLE_COLUMN_DATA = "data";
  private static final String FILES_TABLE_COLUMN_FILENAME = "filename";
  private static final String FILES_TABLE_COLUMN_CATEGORY = "fileCategory";
  private static final String FILES_TABLE_COLUMN_PINPAD_TYPE = "pinpadType";

  /**
   * Column pair shared by every key-value table (properties, tms_properties, transaction_data,
   * transaction_details, smart_pos_properties). name is each table's primary key, so writes
   * through REPLACE overwrite the previous value for that name.
   */
  private static final String COLUMN_NAME = "name";
  private static final String COLUMN_VALUE = "value";


  /**
   * Singleton set by initialise and by correctPassword and cleared by dispose; the static
   * accessors synchronize on the class.
   */
  private static DatabaseHelper instance;

    /**
     * Table names. The first group is package-visible so callers can name a key-value table when
     * using the insert and select helpers; the rest are only touched by methods in this class.
     */
    class Table {
        static final String PROPERTIES = "properties";
        static final String TMS = "tms_properties";
        static final String FIRMWARE = "firmware_properties";
        static final String TRANSACTION_DATA = "transaction_data";
        static final String TRANSACTION_DETAILS = "transaction_details";
        static final String SMART_POS_PROPERTIES = "smart_pos_properties";

        private static final String FILES = "files";
        private static final String OFFLINE_TRANSACTION_RECORDS = "offline_records";
        private static final String DEVICE_EVENTS_RECORDS = "device_event_records";
        private static final String SMART_POS_TRANSACTION_REFS = "smart_pos_transaction_refs";
        private static final String TRANSACTION_REGISTER = "transaction_register";
        private static final String OFFLINE_QUEUE = "offline_queue";
    }

    /**
     * Columns of the legacy offline_records table, whose rows are copied into the transaction
     * register and offline queue by the oldVersion <= 15 upgrade block; the device event table
     * reuses a subset of these names.
     */
    private class OfflineTransactionRecordColumn {
        private static final String GUID = "guid";
        private static final String DATE_AND_TIME = "date_and_time";
        private static final String LAST_RETRY_DATE_AND_TIME = "last_retry_date_and_time";
        private static final String SERVER_URL = "server_url";
        private static final String SERVER_TIMEOUT = "server_timeout";
        private static final String REQUEST_XML = "request_xml";
        private static final String STATE = "state";
        private static final String TYPE = "type";
        private static final String AUTH_TYPE = "auth_type";
        private static final String ERROR_CODES = "error_codes";
        private static final String AMOUNT = "amount";
        private static final String GRATUITY = "gratuity";
        private static final String REFERENCE = "reference";
        private static final String LIVE_MODE = "live_mode";
        private static final String SCOPE = "scope";
        private static final String LINKED_CARDEASE_REF = "linked_card_ease_ref";
    }

    /**
     * Columns of the firmware table, keyed by device_id; the three update flags are stored as the
     * text values true or false and read back by comparing with true.
     */
    private class FirmwareUpdatePropertiesColumn {
        private static final String DEVICE_ID = "device_id";
        private static final String UPDATE_AVAILABLE_DATE = "update_available_date";
        private static final String UPDATE_REQUIRED = "update_required";
        private static final String UPDATE_INCOMPLETE = "update_incomplete";
        private static final String UPDATE_COMPLETE = "update_complete";
        private static final String LAST_ATTEMPTED_UPDATE_TIME = "last_attempted_update_time";
        private static final String LAST_SUCCESSFUL_UPDATE_TIME = "last_successful_update_time";
        private static final String TIME_FRAME = "time_frame";
        private static final String FILE_TO_UPDATE = "files_to_update";
    }

    /**
     * Columns of transaction_register; id is an autoincrement key that offline_queue.register_id
     * points at. CLOSE_REQUIRED is stored under the column name closed.
     */
    private class TransactionRegisterColumn {
        private static final String ID = "id";
        private static final String USER_REFERENCE = "user_reference";
        private static final String AMOUNT = "amount";
        private static final String GRATUITY = "gratuity";
        private static final String ENVIRONMENT = "environment";
        private static final String CURRENCY = "currency";
        private static final String STATE = "state";
        private static final String TRANSACTION_TYPE = "transaction_type";
        private static final String TRANSACTION_DETAILS = "transaction_details";
        private static final String COMPLETION_DATA = "completion_data";
        private static final String RESULT = "result";
        private static final String CLOSE_REQUIRED = "closed";
        private static final String TERMINAL_ID = "terminal_id";
        private static final String TRANSACTION_KEY = "transaction_key";
        private static final String LINKED_REFUNDS = "linked_refunds";
        private static final String DATE_TIME = "date_time";
        private static final String COMPLETION_STATE = "completion_state";
        private static final String COMPLETION_STATE_DATE_TIME = "completion_state_date_time";
    }

    /**
     * Columns of smart_pos_transaction_refs; transaction_guid is the primary key, so adding a
     * second row with the same GUID fails.
     */
    private class SmartPosTransactionRefsColumn {
        private static final String TRANSACTION_GUID = "transaction_guid";
        private static final String USER_REFERENCE = "user_reference";
        private static final String CARDEASE_REFERENCE = "cardease_referece";
        private static final String DEVICE_SERIAL_NUMBER = "device_serial_number";
    }

    /**
     * Columns of offline_queue; register_id holds the id of the linked transaction_register row
     * and stays NULL for entries with no register row, such as migrated recovery voids and device
     * events.
     */
    private class OfflineQueueColumn {
        private static final String ID = "id";
        private static final String DATE_AND_TIME = "date_time";
        private static final String LAST_RETRY = "last_retry";
        private static final String SERVER_URL = "server_url";
        private static final String SERVER_TIMEOUT = "server_timeout";
        private static final String REQUEST_XML = "request_xml";
        private static final String STATE = "state";
        private static final String ERRORS = "errors";
        private static final String TYPE = "type";
        private static final String REGISTER_ID = "register_id";
        private static final String USER_REFERENCE = "user_reference";
    }

    /**
     * Key used whenever getWritableDatabase opens the file; changePassword replaces it after
     * re-keying so later opens use the new key.
     */
    private String password;
  /**
   * Used to resolve the database file path on each open.
   */
  private Context context;

  /**
   * Connection hook built in the constructor and passed to every open made by getWritableDatabase.
   */
  private SQLiteDatabaseHook hook;
  /**
   * The single open connection shared by all instance methods; set once in the constructor and
   * closed only by dispose.
   */
  private SQLiteDatabase db;

  /**
   * Migration runs first so that the constructor opens a final file that already holds any legacy
   * data. Failures surface as ChipDnaMobileException with FailedToMigrate or FailedToOpen, and in
   * that case the instance field is not reassigned.
   */
  static synchronized void initialise(String password, Context context) throws ChipDnaMobileException {
    // The folder is not left to the file logger, which makes it only when it is first planted.
    getDatabaseFile(context).getParentFile().mkdirs();
    createDatabase(password, context);
    instance = new DatabaseHelper(password, context);
  }

  static synchronized boolean isInitialised() {
    return instance != null;
  }

    /**
     * Two-stage migration driven by which files exist: a plaintext legacy file is first encrypted
     * into DATABASE_NAME_ENCRYPTED, and any such encrypted file is then exported into the final
     * file. Each stage deletes its source only after the copy succeeded, so an interrupted run
     * leaves the source in place and the next initialise repeats that stage. With no legacy files
     * it does nothing.
     */
    private static void createDatabase(String password, Context context) throws ChipDnaMobileException {
        File unencryptedDatabaseFile = context.getDatabasePath(DATABASE_NAME);
        if (unencryptedDatabaseFile.exists()) {
            Timber.i("Migrating database");

            // Opened without a key because the legacy file is not encrypted; this line is only
            // reached after exists() confirmed the file is there.
            SQLiteDatabase plainTextDatabase = SQLiteDatabase.openOrCreateDatabase(unencryptedDatabaseFile.getAbsolutePath(), null, null);

            // The schema version is read before the export so UserVersionUpdateHelper can stamp it
            // onto the encrypted copy, letting getWritableDatabase later upgrade from the right
            // point instead of treating the copy as new.
            final int oldUserVersion = plainTextDatabase.getVersion();
            final String encryptedDatabasePath = context.getDatabasePath(DATABASE_NAME_ENCRYPTED).getAbsolutePath();
            // The path and password are bound as ATTACH parameters, so the encrypted file is
            // created if missing and keyed with the same password the final database uses.
            try {
            plainTextDatabase.execSQL("ATTACH DATABASE ? AS encrypted KEY ?;", new Object[]{encryptedDatabasePath, password});
            // sqlcipher_export copies the schema and rows of the plaintext main database into the
            // attached encrypted one.
            plainTextDatabase.rawExecSQL(String.format("SELECT sqlcipher_export('encrypted')"), new Object[]{});
            plainTextDatabase.rawExecSQL(String.format("DETACH DATABASE encrypted"), new Object[]{});
            } finally {
                plainTextDatabase.close();
            }

            // Constructed only for its side effect: its constructor opens the encrypted file with
            // the password and writes oldUserVersion as its user_version.
            new UserVersionUpdateHelper(encryptedDatabasePath, password, oldUserVersion, context);
            // Legacy files are deleted only after the export and the version copy succeeded; any
            // exception above leaves them for the next attempt.
            context.deleteDatabase(TMS_DATABASE_NAME);
            context.deleteDatabase(DATABASE_NAME);
        }

        // The second stage also runs straight after the first, since the first has just created
        // this file.
        File encryptedDatabaseFile = context.getDatabasePath(DATABASE_NAME_ENCRYPTED);
        if (encryptedDatabaseFile.exists()) {
            // The target directory is created on demand; failing to create it aborts
            // initialisation with FailedToMigrate.
            File databaseV4Location = new File(context.getFilesDir(), CHIPDNA_PATH_COMPONENT);
            if (!databaseV4Location.exists() && !databaseV4Location.mkdirs()) {
                Timber.w("Migration failed - Failed to create directory structure");
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
            }

            File databaseV4Path = new File(databaseV4Location, CHIPDNA_DATABASE_NAME);

            //Delete target file if it exists
            if (databaseV4Path.exists()) {
                // A final file existing alongside the encrypted one means an earlier export did
                // not reach the cleanup step, so it is discarded and rebuilt from the encrypted
                // source. exportDatabaseV3ToDatabaseV4 also needs the path free, because
                // createNewFile fails on an existing file.
                boolean deleted = databaseV4Path.delete();
                if (!deleted) {
                    Timber.w("Failed to delete database v4 file.");
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
                }
            }
            // Copies all data and the user_version; it throws FailedToMigrate itself on SQL
            // errors.
            exportDatabaseV3ToDatabaseV4(encryptedDatabaseFile, databaseV4Path, password);
            if (!databaseV4Path.exists()) {
                Timber.w("Failed to create ChipDNAMobile database.");
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
            }
            // Removing the source marks the migration as finished; if deletion fails,
            // initialisation aborts and the next run deletes the target and exports again.
            if(!encryptedDatabaseFile.delete()) {
                Timber.w("Failed to clean up after successful migration.");
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
            }
        }
    }

    /**
     * Helper whose constructor does all the work: it opens a database file with a password and
     * sets its user_version. onCreate and onUpgrade are empty because the overridden
     * getWritableDatabase opens the file directly and never runs the superclass's version
     * handling.
     */
    static class UserVersionUpdateHelper extends SQLiteOpenHelper {

        private String password;
        private String databasePath;

        UserVersionUpdateHelper(String databasePath, String password, int databaseVersion, Context context) throws ChipDnaMobileException {
            // The string passed to the superclass as the name is the same string later opened as a
            // path.
            super(context, databasePath, null, databaseVersion);
            this.password = password;
            this.databasePath = databasePath;
            try {
                // Any SQLException from opening the file or writing the version becomes
                // FailedToMigrate.
                SQLiteDatabase database = getWritableDatabase();
                database.setVersion(databaseVersion);
                database.close();
            } catch (SQLException e) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
            }
        }

        @Override
        public SQLiteDatabase getWritableDatabase()
        {
            // Opens with the stored password and CREATE_IF_NECESSARY, bypassing SQLiteOpenHelper,
            // so nothing here compares or upgrades versions.
            return SQLiteDatabase.openDatabase(databasePath, password, null, SQLiteDatabase.CREATE_IF_NECESSARY, null);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Path of the final database: the files directory, then CHIPDNA_PATH_COMPONENT, then
     * CHIPDNA_DATABASE_NAME. Opening, newPasswordNeeded's existence check and deletion all use it,
     * so they always agree on the location.
     */
    static File getDatabaseFile(Context context) {
        File databaseLocation = new File(context.getFilesDir(), CHIPDNA_PATH_COMPONENT);
        return new File(databaseLocation, CHIPDNA_DATABASE_NAME);
    }

    /**
     * Re-encrypts the intermediate encrypted file into the final file with the same password. It
     * opens the source with compatibility settings, creates the empty target, attaches it keyed
     * with the password, exports everything, copies user_version, detaches and closes. Every
     * failure becomes FailedToMigrate; the source file is left for the caller to delete.
     */
    private static void exportDatabaseV3ToDatabaseV4(File databaseV3File, File databaseV4File, String password)
            throws ChipDnaMobileException {
        try {
            // Flags 0 opens read-write without CREATE_IF_NECESSARY, so the source must already
            // exist, as the caller checked.
            SQLiteDatabase databaseV3 = SQLiteDatabase.openDatabase(databaseV3File.getPath(), password, null,
                    0, new SQLiteDatabaseHook() {
                        @Override
                        public void preKey(SQLiteConnection connection) {

                        }

                        @Override
                        public void postKey(SQLiteConnection connection) {
                            // Run right after keying so the source file is read with cipher
                            // compatibility level 3 instead of the library's defaults.
                            connection.executeRaw(
                                    "PRAGMA cipher_compatibility = 3",
                                    null,
                                    null);
                        }
                    });

            try {
            try {
                // createNewFile returns false when the file already exists, which is why the
                // caller deletes any leftover target first.
                if(!databaseV4File.createNewFile()) {
                    Timber.w("Failed to create database v4 file.");
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
                }
            } catch (IOException e) {
                Timber.w(e, "Failed to create database v4 file.");
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
            }
            // The new file is attached under the schema name sqlcipher4 and keyed with the same
            // password, so after the export the final database opens with that password.
            databaseV3.execSQL("ATTACH DATABASE ? AS sqlcipher4 KEY ?;",
                    new Object[] { databaseV4File.getPath(), password });
            // Copies every table and row of the source into the attached target.
            databaseV3.rawExecSQL("SELECT sqlcipher_export('sqlcipher4');",
                    new Object[] { });

            int databaseVersion = databaseV3.getVersion();
            databaseV3.execSQL(String.format("PRAGMA sqlcipher4.user_version = %d;",
                    databaseVersion));
            databaseV3.rawExecSQL("DETACH DATABASE sqlcipher4;",
                    new Object[] { });

            } finally {
                // Closed before returning so the caller can delete the source file.
                databaseV3.close();
            }
        } catch (SQLException e) {
            Timber.w(e, "Migration failed to database v4.");
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
        }
    }

  /**
   * Runs after createDatabase in initialise and also from correctPassword. Opening here is what
   * checks the password: a wrong key makes getWritableDatabase throw SQLException, which becomes
   * FailedToOpen.
   */
  private DatabaseHelper(String password, Context context) throws ChipDnaMobileException {
    // The superclass gets the full path of the final file and DATABASE_VERSION, although version
    // handling is done by the overridden getWritableDatabase.
    super(context, getDatabaseFile(context).getPath(), null, DATABASE_VERSION);
    this.password = password;
    this.context = context;

    // Hook attached to every connection opened by getWritableDatabase.
    this.hook = new SQLiteDatabaseHook() {
      @Override
      public void preKey(SQLiteConnection connection) {
      }

      @Override
      public void postKey(SQLiteConnection connection) {
        // Executed after the key has been applied, on each connection this hook is attached to.
        connection.execute("PRAGMA cipher_memory_security = OFF",null,null);
      }
    };

    try {
        // The only connection the instance keeps; any create or upgrade work happens during this
        // call.
        this.db = getWritableDatabase();
    } catch (SQLException ex) {
      throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToOpen);
    }
  }

  @Override
  public SQLiteDatabase getWritableDatabase() {
    File dbFile = DatabaseHelper.getDatabaseFile(context);
    SQLiteDatabase database = SQLiteDatabase.openDatabase(dbFile.getPath(), this.password, null, SQLiteDatabase.CREATE_IF_NECESSARY, hook);
    final int currentVersion = database.getVersion();
    if (currentVersion != DATABASE_VERSION) {
      database.beginTransaction();
      try {
        if (currentVersion == 0) {
          onCreate(database);
        } else if (currentVersion < DATABASE_VERSION) {
          onUpgrade(database, currentVersion, DATABASE_VERSION);
        }
        // Also written for a file with a higher version, which is therefore lowered to
        // DATABASE_VERSION.
        database.setVersion(DATABASE_VERSION);
        // Without this mark, endTransaction rolls the schema work back.
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    }
    return database;
  }

  /**
   * Throws ChipDnaMobileInitialisationException when initialise has not run or dispose has cleared
   * the instance.
   */
  static synchronized DatabaseHelper fetch() {
    if (!isInitialised()) throw new ChipDnaMobileInitialisationException("ChipDnaMobile hasn't been initialised");
    return instance;
  }

  /**
   * Closes the shared connection and clears the instance; afterwards fetch throws until initialise
   * runs again. A second call is harmless because it sees null.
   */
  static synchronized void dispose() {
    if (instance != null) {
      instance.db.close();
      instance = null;
    }
  }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Timber.i("Creating database");
        StringBuffer stringBuffer = null;

        //Create the properties table
        db.execSQL(
                "CREATE TABLE " +
                        Table.PROPERTIES +
                        " (" +
                        COLUMN_NAME + " TEXT PRIMARY KEY," +
                        COLUMN_VALUE + " TEXT" +
                        ");");

        // Name/value table with text values, written by insertString and the related helpers.
        db.execSQL(
                "CREATE TABLE " +
                        Table.TRANSACTION_DATA +
                        " (" +
                        COLUMN_NAME + " TEXT PRIMARY KEY," +
                        COLUMN_VALUE + " TEXT" +
                        ");");

        // Same layout, but the value column is BLOB, for objects stored as serialized bytes by
        // insertObjectIntoDb and read by selectObjectFromDb.
        db.execSQL(
                "CREATE TABLE " +
                        Table.TRANSACTION_DETAILS +
                        " (" +
                        COLUMN_NAME + " TEXT PRIMARY KEY," +
                        COLUMN_VALUE + " BLOB" +
                        ");");

        db.execSQL(
                "CREATE TABLE " +
                        Table.SMART_POS_PROPERTIES +
                        " (" +
                        COLUMN_NAME + " TEXT PRIMARY KEY," +
                        COLUMN_VALUE + " TEXT" +
                        ");");

        //Create the files table
        stringBuffer = new StringBuffer();
        // Files table: identifier is the primary key and data holds raw file bytes, which
        // selectFileData reads back in chunks.
        stringBuffer.append("CREATE TABLE ");
        stringBuffer.append(Table.FILES);
        stringBuffer.append(" ( ");
        stringBuffer.append(FILES_TABLE_COLUMN_IDENTIFIER); stringBuffer.append(" TEXT PRIMARY KEY, ");
        stringBuffer.append(FILES_TABLE_COLUMN_VERSION); stringBuffer.append(" TEXT , ");
        stringBuffer.append(FILES_TABLE_COLUMN_DATA); stringBuffer.append(" BLOB , ");
        stringBuffer.append(FILES_TABLE_COLUMN_FILENAME); stringBuffer.append(" TEXT , ");
        stringBuffer.append(FILES_TABLE_COLUMN_CATEGORY); stringBuffer.append(" TEXT , ");
        stringBuffer.append(FILES_TABLE_COLUMN_PINPAD_TYPE); stringBuffer.append(" TEXT ); ");

        db.execSQL(stringBuffer.toString());

        // tms_properties uses the same name/value layout; onUpgrade drops and recreates this table
        // on every upgrade.
        db.execSQL("CREATE TABLE " +
                Table.TMS +
                " (" +
                COLUMN_NAME + " TEXT PRIMARY KEY," +
                COLUMN_VALUE + " TEXT" +
                ");");

        // Legacy offline record table, created with its final column set. On a fresh file it stays
        // empty, and the migration that reads it never runs on such a file.
        db.execSQL("CREATE TABLE " +
                Table.OFFLINE_TRANSACTION_RECORDS +
                " (" +
                OfflineTransactionRecordColumn.GUID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                OfflineTransactionRecordColumn.DATE_AND_TIME + " TEXT," +
                OfflineTransactionRecordColumn.LAST_RETRY_DATE_AND_TIME + " TEXT," +
                OfflineTransactionRecordColumn.SERVER_URL + " TEXT," +
                OfflineTransactionRecordColumn.SERVER_TIMEOUT + " TEXT," +
                OfflineTransactionRecordColumn.REQUEST_XML + " TEXT," +
                OfflineTransactionRecordColumn.STATE + " TEXT," +
                OfflineTransactionRecordColumn.TYPE + " TEXT," +
                OfflineTransactionRecordColumn.AUTH_TYPE + " TEXT," +
                OfflineTransactionRecordColumn.ERROR_CODES + " TEXT," +
                OfflineTransactionRecordColumn.AMOUNT + " TEXT," +
                OfflineTransactionRecordColumn.GRATUITY + " TEXT," +
                OfflineTransactionRecordColumn.REFERENCE + " TEXT," +
                OfflineTransactionRecordColumn.LIVE_MODE + " TEXT," +
                OfflineTransactionRecordColumn.SCOPE + " TEXT," +
                OfflineTransactionRecordColumn.LINKED_CARDEASE_REF + " TEXT " +
                ");");

        // The remaining tables come from the shared create helpers, which use plain CREATE TABLE
        // and so would fail if a table already existed.
        createDeviceEventRecordTableInDatabase(db);
        createSmartPosTransactionRefs(db);
        createTransactionRegister(db);
        createFirmwareProperties(db);
        createOfflineQueueTable(db);
    }

    /****************************************************************************************************
     ****************************************************************************************************
     ** On the next schema (database version number increase), just add a new if statement to below method
     ** e,g: if(oldVersion == 6) perform column insert operation.
     ** Also ensure the version number is incremented in SDK
     ** If move than one versions beyond then add cumulative if block at the end
     ****************************************************************************************************
     ****************************************************************************************************/
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The work falls into two parts. Steps done on every upgrade are: add missing key-value
        // and files tables, move the kernel, rebuild tms_properties. The cumulative blocks are
        // guarded by oldVersion and run in ascending order, so a file several versions behind gets
        // each step once. Example: oldVersion 14 runs the <= 14, <= 15, <= 21, <= 23 and < 25
        // blocks and skips all earlier ones. Everything runs inside getWritableDatabase's
        // transaction, so an exception thrown out of here rolls the whole upgrade back.
        Timber.i("Upgrading database");
        // IF NOT EXISTS turns these creations into no-ops on files that already have the tables,
        // so they can be repeated on every upgrade.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                Table.TRANSACTION_DATA +
                " (" +
                COLUMN_NAME + " TEXT PRIMARY KEY," +
                COLUMN_VALUE + " TEXT" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                Table.TRANSACTION_DETAILS +
                " (" +
                COLUMN_NAME + " TEXT PRIMARY KEY," +
                COLUMN_VALUE + " BLOB" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                Table.SMART_POS_PROPERTIES +
                " (" +
                COLUMN_NAME + " TEXT PRIMARY KEY," +
                COLUMN_VALUE + " TEXT" +
                ");");

        //Create the files table if necessary
        StringBuffer stringBuffer = new StringBuffer();
        // The files table is created only when missing, because the kernel move below writes into
        // it.
        stringBuffer.append("CREATE TABLE IF NOT EXISTS ");
        stringBuffer.append(Table.FILES);
        stringBuffer.append(" ( ");
        stringBuffer.append(FILES_TABLE_COLUMN_IDENTIFIER); stringBuffer.append(" TEXT PRIMARY KEY, ");
        stringBuffer.append(FILES_TABLE_COLUMN_VERSION); stringBuffer.append(" TEXT , ");
        stringBuffer.append(FILES_TABLE_COLUMN_DATA); stringBuffer.append(" BLOB , ");
        stringBuffer.append(FILES_TABLE_COLUMN_FILENAME); stringBuffer.append(" TEXT , ");
        stringBuffer.append(FILES_TABLE_COLUMN_CATEGORY); stringBuffer.append(" TEXT , ");
        stringBuffer.append(FILES_TABLE_COLUMN_PINPAD_TYPE); stringBuffer.append(" TEXT ); ");

        db.execSQL(stringBuffer.toString());

        //Check for existing kernel to migrate to new File system
        Cursor cursorSelect = db.rawQuery("SELECT " +
                COLUMN_VALUE +
                " FROM " +
                Table.PROPERTIES +
                " WHERE " +
                COLUMN_NAME +
                "=?", new String[]{"kernel"});


        // Stays null when no kernel property row exists, which skips the move.
        String kernel = null;
        if (cursorSelect != null) {
            if (cursorSelect.moveToFirst()) {
                kernel = cursorSelect.getString(0);
            }
        }
        if (cursorSelect != null) {
            cursorSelect.close();
        }

        // Moves a kernel stored as base64 text in properties into the files table as raw bytes,
        // using the saved lastTmsKernelVersion as its version.
        if (kernel != null) {

            Cursor cursorSelect2 = db.rawQuery("SELECT " +
                    COLUMN_VALUE +
                    " FROM " +
                    Table.PROPERTIES +
                    " WHERE " +
                    COLUMN_NAME +
                    "=?", new String[]{"lastTmsKernelVersion"});


            // May stay null, in which case the file row is stored without a version.
            String lastTmsKernelVersion = null;
            if (cursorSelect2 != null) {
                if (cursorSelect2.moveToFirst()) {
                    lastTmsKernelVersion = cursorSelect2.getString(0);
                }
            }
            if (cursorSelect2 != null) {
                cursorSelect2.close();
            }

            byte[] fileBytes = null;

            //Convert back from BASE64 encoded string to byte array
            try {
                // Decoded with the option value 4 passed to Base64; a string it cannot decode
                // raises IOException.
                fileBytes = Base64.decode(kernel, 4);

            } catch (IOException e) {
                // On a kernel that cannot be decoded, the saved version is set to an empty string
                // and the kernel property is removed. No files row is written, and the later
                // upgrade steps still run.
                db.execSQL("REPLACE INTO " +
                        Table.PROPERTIES + " (" +
                        COLUMN_NAME + "," +
                        COLUMN_VALUE + ") VALUES (?,?);", new Object[]{"lastTmsKernelVersion", ""});
                db.delete(Table.PROPERTIES, COLUMN_NAME + "=?", new String[]{"kernel"});
            }
            if (fileBytes != null) {
            // Row for the kernel with a fixed identifier, file name, Software category and PIN pad
            // type, so later lookups by identifier, category and type find it.
            ContentValues tableValues = new ContentValues();
            tableValues.put(FILES_TABLE_COLUMN_IDENTIFIER, "kernel");
            tableValues.put(FILES_TABLE_COLUMN_VERSION, lastTmsKernelVersion);
            tableValues.put(FILES_TABLE_COLUMN_DATA, fileBytes);
            tableValues.put(FILES_TABLE_COLUMN_FILENAME, "f:\\boot");
            tableValues.put(FILES_TABLE_COLUMN_CATEGORY, ChipDnaMobileProperties.FileCategory.Software.toString());
            tableValues.put(FILES_TABLE_COLUMN_PINPAD_TYPE, "THYRON");

            // replaceOrThrow overwrites any existing row with identifier kernel and throws on
            // failure, which aborts the upgrade.
            db.replaceOrThrow(Table.FILES, null, tableValues);

            // Removing the property after the copy means a later upgrade finds no kernel and does
            // not repeat the move.
            db.delete(Table.PROPERTIES, COLUMN_NAME + "=?", new String[]{"kernel"});
            }
        }


        // tms_properties is dropped and recreated on every upgrade, so all its rows are lost; the
        // <= 10 block relies on writing its flags into this fresh table.
        db.execSQL("DROP TABLE IF EXISTS " +
                Table.TMS);

        db.execSQL("CREATE TABLE " +
                Table.TMS +
                " (" +
                COLUMN_NAME + " TEXT PRIMARY KEY," +
                COLUMN_VALUE + " TEXT" +
                ");");
        // Files at version 5 or below had no offline record table. It is created here with the
        // columns of that time, and later blocks add auth_type, scope and linked_card_ease_ref
        // through ALTER TABLE.
        if (oldVersion <= 5) {
            db.execSQL("CREATE TABLE " +
                    Table.OFFLINE_TRANSACTION_RECORDS +
                    " (" +
                    OfflineTransactionRecordColumn.GUID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    OfflineTransactionRecordColumn.DATE_AND_TIME + " TEXT," +
                    OfflineTransactionRecordColumn.LAST_RETRY_DATE_AND_TIME + " TEXT," +
                    OfflineTransactionRecordColumn.SERVER_URL + " TEXT," +
                    OfflineTransactionRecordColumn.SERVER_TIMEOUT + " TEXT," +
                    OfflineTransactionRecordColumn.REQUEST_XML + " TEXT," +
                    OfflineTransactionRecordColumn.STATE + " TEXT," +
                    OfflineTransactionRecordColumn.TYPE + " TEXT," +
                    OfflineTransactionRecordColumn.ERROR_CODES + " TEXT," +
                    OfflineTransactionRecordColumn.AMOUNT + " TEXT," +
                    OfflineTransactionRecordColumn.GRATUITY + " TEXT," +
                    OfflineTransactionRecordColumn.REFERENCE + " TEXT," +
                    OfflineTransactionRecordColumn.LIVE_MODE + " TEXT" +
                    ");");
        }

        // Only a file at exactly version 6 gets the gratuity column here: files at 5 or below got
        // it from the CREATE above, and later ones already have it.
        if(oldVersion == 6) {
            db.execSQL("ALTER TABLE " +
                    Table.OFFLINE_TRANSACTION_RECORDS +
                    " ADD " +
                    OfflineTransactionRecordColumn.GRATUITY + " TEXT" +
                    " AFTER " +
                    OfflineTransactionRecordColumn.AMOUNT +
                    ";");

            // Set the default gratuities to 0
            ContentValues values = new ContentValues();
            // Every existing row gets 0, as the update has no WHERE clause.
            values.put(OfflineTransactionRecordColumn.GRATUITY, "0");
            db.update(Table.OFFLINE_TRANSACTION_RECORDS, values, null, null);
        }

        // Folds four separate boolean properties into one bit mask. The refund signature check
        // bits are 0x01 icc, 0x02 swipe, 0x04 contactless icc and 0x08 contactless magstripe, and
        // each absent key counts as false. Example: icc and contactless magstripe stored as 1 give
        // 0x01 | 0x08 = 9, saved as refundSignatureCheckRequired.
        if (oldVersion <= 7) {
            InputCapability signatureCheck = new InputCapability();
            // The conversion only happens when the icc key exists at all. The null default detects
            // this, which selectBoolean could not tell apart from false.
            String currentCheck = selectString(db, Table.PROPERTIES, "iccRefundSignatureCheckRequired" , null);
            if (currentCheck != null) {
                if (selectBoolean(db, Table.PROPERTIES, "iccRefundSignatureCheckRequired" , false)) {
                    signatureCheck.inputCapability |= InputCapability.EMV;
                }
                if (selectBoolean(db, Table.PROPERTIES, "swipeRefundSignatureCheckRequired" , false)) {
                    signatureCheck.inputCapability |= InputCapability.MAGSTRIPE;
                }

                if (selectBoolean(db, Table.PROPERTIES, "contactlessIccSignatureCheckRequired" , false)) {
                    signatureCheck.inputCapability |= InputCapability.CONTACTLESS_EMV;
                }

                if (selectBoolean(db, Table.PROPERTIES, "contactlessMagstripeSignatureCheckRequired" , false)) {
                    signatureCheck.inputCapability |= InputCapability.CONTACTLESS_MAG;
                }
                try {
                    // The old keys are deleted only after the new value is written. If the write
                    // throws, they stay, a warning is logged and the upgrade carries on.
                    insertInteger(db, Table.PROPERTIES, "refundSignatureCheckRequired", signatureCheck.inputCapability);
                    // once upgraded remove old values
                    db.delete(Table.PROPERTIES, COLUMN_NAME + "=?", new String[]{"iccRefundSignatureCheckRequired"});
                    db.delete(Table.PROPERTIES, COLUMN_NAME + "=?", new String[]{"swipeRefundSignatureCheckRequired"});
                    db.delete(Table.PROPERTIES, COLUMN_NAME + "=?", new String[]{"contactlessIccSignatureCheckRequired"});
                    db.delete(Table.PROPERTIES, COLUMN_NAME + "=?", new String[]{"contactlessMagstripeSignatureCheckRequired"});
                } catch (ChipDnaMobileException e) {
                    Timber.w(e, "Failed to save migrated to TMS property SignatureCheckRequired");
                }
            }

            // Same folding for card input capability, but emvEnabled and magstripeEnabled default
            // to true when absent. Example: with only emvEnabled stored as 1, the mask is 0x01 |
            // 0x02 = 3.
            InputCapability cardDataInput = new InputCapability();
            // Again gated on the first key existing, so files without these properties get no
            // cardDataInputCapability row.
            currentCheck = selectString(db, Table.PROPERTIES, "emvEnabled", null);
            if (currentCheck != null) {
                // installed version of database does have previous TMS values, get
                if (selectBoolean(db, Table.PROPERTIES, "emvEnabled", true)) {
                    cardDataInput.inputCapability |= InputCapability.EMV;
                }
                if (selectBoolean(db, Table.PROPERTIES, "magstripeEnabled", true)) {
                    cardDataInput.inputCapability |= InputCapability.MAGSTRIPE;
                }
                if (selectBoolean(db, Table.PROPERTIES, "contactlessEmvEnabled", false)) {
                    cardDataInput.inputCapability |= InputCapability.CONTACTLESS_EMV;
                }
                if (selectBoolean(db, Table.PROPERTIES, "contactlessMagstripeEnabled", false)) {
                    cardDataInput.inputCapability |= InputCapability.CONTACTLESS_MAG;
                }
                try {
                    insertInteger(db, Table.PROPERTIES, "cardDataInputCapability", cardDataInput.inputCapability);
                    // once upgraded remove old values
                    db.delete(Table.PROPERTIES, COLUMN_NAME + "=?", new String[]{"emvEnabled"});
                    db.delete(Table.PROPERTIES, COLUMN_NAME + "=?", new String[]{"magstripeEnabled"});
                    db.delete(Table.PROPERTIES, COLUMN_NAME + "=?", new String[]{"contactlessEmvEnabled"});
                    db.delete(Table.PROPERTIES, COLUMN_NAME + "=?", new String[]{"contactlessMagstripeEnabled"});
                } catch (ChipDnaMobileException e) {
                    Timber.w(e, "Failed to save migrated to TMS property CardDataInputCapability");
                }
            }
        }

        // Adds auth_type and gives every existing record the EMPTY auth type name.
        // getAllOfflineTransactionRecords later parses that column with Enum.valueOf, which throws
        // on NULL.
        if (oldVersion <= 9) {
            db.execSQL("ALTER TABLE " +
                    Table.OFFLINE_TRANSACTION_RECORDS +
                    " ADD " +
                    OfflineTransactionRecordColumn.AUTH_TYPE + " TEXT" +
                    " AFTER " +
                    OfflineTransactionRecordColumn.TYPE);
            db.execSQL("UPDATE " +
                    Table.OFFLINE_TRANSACTION_RECORDS +
                    " SET " +
                    OfflineTransactionRecordColumn.AUTH_TYPE + "=?",
                    new Object[] {OfflineTransactionRecord.AuthType.EMPTY.name()});

            ContentValues values = new ContentValues();
            values.put(OfflineTransactionRecordColumn.AUTH_TYPE, OfflineTransactionRecord.AuthType.EMPTY.name());
            db.update(Table.OFFLINE_TRANSACTION_RECORDS,
                    values,
                    null,
                    null);
        }
        // Removes rkiKeyAvailable and writes two flags into the freshly recreated tms_properties
        // so that a full configuration update is requested; the boolean true is bound the same way
        // insertBoolean binds its value.
        if (oldVersion <= 10) {
            // remove rkiKeyAvailable from table if exists
            db.delete(Table.PROPERTIES, COLUMN_NAME + "=?", new String[]{"rkiKeyAvailable"});
            // Flag that a full TMS config update is required
            db.execSQL("REPLACE INTO " +
                            Table.TMS + " (" +
                            COLUMN_NAME + "," +
                            COLUMN_VALUE + ") VALUES (?,?);",
                    new Object[]{"requireFullConfigUpdate", true});
            db.execSQL("REPLACE INTO " +
                            Table.TMS + " (" +
                            COLUMN_NAME + "," +
                            COLUMN_VALUE + ") VALUES (?,?);",
                    new Object[]{"configUpdateRequired", true});
        }
        if (oldVersion <= 11) {
            // The default 300 comes back when the key is missing or not numeric, so the insert
            // below only runs when the stored value is -1. Example: a stored -1 becomes 300, while
            // a stored 120 is left alone.
            int timePinConnectionTime = selectInteger(Table.PROPERTIES, "pinPadConnectionTimeout", 300, db);
            if (timePinConnectionTime == -1) {
                try {
                    insertInteger(db, Table.PROPERTIES, "pinPadConnectionTimeout", 300);
                } catch (ChipDnaMobileException e) {
                    Timber.w(e, "Failed to save migrated to TMS property PinPadConnectionTimeout");
                }
            }
        }

        // Adds scope, setting every row to PUBLIC, and adds linked_card_ease_ref. It then maps
        // single-letter legacy codes to enum names: state a to Pending and b to Failed; auth_type
        // a to EMPTY, b to OFFLINE, c to VOICE_REFERRAL and d to DEFERRED_AUTH.
        if (oldVersion <= 12) {
            db.execSQL("ALTER TABLE " +
                    Table.OFFLINE_TRANSACTION_RECORDS +
                    " ADD " +
                    OfflineTransactionRecordColumn.SCOPE + " TEXT" +
                    " AFTER " +
                    OfflineTransactionRecordColumn.LIVE_MODE);

            ContentValues values = new ContentValues();
            values.put(OfflineTransactionRecordColumn.SCOPE, OfflineTransactionRecord.Scope.PUBLIC.name());
            db.update(Table.OFFLINE_TRANSACTION_RECORDS,
                    values,
                    null,
                    null);

            // Cleared so the scope value is not written again by the state updates that reuse this
            // ContentValues.
            values.clear();

            db.execSQL("ALTER TABLE " +
                    Table.OFFLINE_TRANSACTION_RECORDS +
                    " ADD " +
                    OfflineTransactionRecordColumn.LINKED_CARDEASE_REF + " TEXT" +
                    " AFTER " +
                    OfflineTransactionRecordColumn.SCOPE);

            // Each update rewrites only the rows whose current value equals the given code; the
            // ContentValues holds one key whose value is replaced before the next call.
            values.put(OfflineTransactionRecordColumn.STATE, OfflineRequest.CEMOfflineRequestState.Pending.toString());
            db.update(Table.OFFLINE_TRANSACTION_RECORDS,
                    values,
                    String.format("%s=?", OfflineTransactionRecordColumn.STATE),
                    new String[] {"a"});

            values.put(OfflineTransactionRecordColumn.STATE, OfflineRequest.CEMOfflineRequestState.Failed.toString());
            db.update(Table.OFFLINE_TRANSACTION_RECORDS,
                    values,
                    String.format("%s=?", OfflineTransactionRecordColumn.STATE),
                    new String[] {"b"});

            // Cleared again so the auth type updates do not also rewrite state.
            values.clear();

            values.put(OfflineTransactionRecordColumn.AUTH_TYPE, OfflineTransactionRecord.AuthType.EMPTY.name());
            db.update(Table.OFFLINE_TRANSACTION_RECORDS,
                    values,
                    String.format("%s=?", OfflineTransactionRecordColumn.AUTH_TYPE),
                    new String[] {"a"});

            values.put(OfflineTransactionRecordColumn.AUTH_TYPE, OfflineTransactionRecord.AuthType.OFFLINE.name());
            db.update(Table.OFFLINE_TRANSACTION_RECORDS,
                    values,
                    String.format("%s=?", OfflineTransactionRecordColumn.AUTH_TYPE),
                    new String[] {"b"});

            values.put(OfflineTransactionRecordColumn.AUTH_TYPE, OfflineTransactionRecord.AuthType.VOICE_REFERRAL.name());
            db.update(Table.OFFLINE_TRANSACTION_RECORDS,
                    values,
                    String.format("%s=?", OfflineTransactionRecordColumn.AUTH_TYPE),
                    new String[] {"c"});

            values.put(OfflineTransactionRecordColumn.AUTH_TYPE, OfflineTransactionRecord.AuthType.DEFERRED_AUTH.name());
            db.update(Table.OFFLINE_TRANSACTION_RECORDS,
                    values,
                    String.format("%s=?", OfflineTransactionRecordColumn.AUTH_TYPE),
                    new String[] {"d"});

            values.clear();

        }

        // add table for device events
        if (oldVersion <= 13) {
            //Version 14 column insert operations
            createDeviceEventRecordTableInDatabase(db);
        }

        // Only for files at 13 or 14 is a NULL scope set to PUBLIC, since files at 12 or below had
        // every row set by the <= 12 block. Already confirmed records are removed for every file
        // up to 14. Only a file at exactly 14 also has its prematurely failed records reset.
        if (oldVersion <= 14) {
        /*
         * Set a missing scope to PUBLIC and remove confirmation records whose error codes
         * contain 5029 (the transaction was already confirmed).
         */

            if (oldVersion > 12) {
                // IS NULL takes no arguments, hence the empty array.
                ContentValues cv = new ContentValues();
                cv.put(OfflineTransactionRecordColumn.SCOPE, OfflineTransactionRecord.Scope.PUBLIC.name());
                db.update(Table.OFFLINE_TRANSACTION_RECORDS,
                        cv,
                        String.format("%s IS NULL", OfflineTransactionRecordColumn.SCOPE),
                        new String[] {});
            }

            removeAlreadyConfirmedOfflineRecords(db);

            if (oldVersion == 14) {
                unfailPrematurelyFailedRecords(db);
            }
        }

        // Order matters. Error codes are converted to strings first, then the register and queue
        // tables are created, and only then are legacy records copied, because the copy reads the
        // converted codes and inserts into the new tables. The credential merge comes last.
        if(oldVersion <= 15) {
            // Migrate error codes from legacy numeric values to new string values
            migrateOfflineTransactionErrorCodes(db);

            createTransactionRegister(db);
            createOfflineQueueTable(db);

            migrateToTransactionRegister(db);
            mergeCardeaseCredentialsProperties(db);
        }

        //Version 22 column inserts
        if (oldVersion <= 21) {
            // Firmware table added for files at 21 or below.
            createFirmwareProperties(db);
        }

        //Version 24 operations
        if(oldVersion <= 23) {
            // This creation already includes device_serial_number, so for files at 23 or below the
            // ALTER in the next block fails on a duplicate column and is caught.
            createSmartPosTransactionRefs(db);
        }

        //Version 25: Add device_serial_number column
        if (oldVersion < 25) {
            try {
                // Adds the column for files at version 24; the catch keeps the upgrade going where
                // the column already exists.
                db.execSQL("ALTER TABLE " + Table.SMART_POS_TRANSACTION_REFS +
                        " ADD COLUMN " + SmartPosTransactionRefsColumn.DEVICE_SERIAL_NUMBER + " TEXT;");
                Timber.i("Added device_serial_number column to smart_pos_transaction_refs table");
            } catch (android.database.SQLException e) {
                // Column may already exist if table was created fresh at version 25
                Timber.w(e, "Failed to add device_serial_number column (may already exist)");
            }
        }
    }

    /**
     * Copies one set of credential properties into unprefixed keys: live-prefixed keys when
     * liveMode is true or missing, test-prefixed keys otherwise, with an empty string for any
     * missing key. The prefixed keys are left in place. Its transaction nests inside the upgrade
     * transaction, and a nested transaction ended without being marked successful makes the outer
     * one roll back when it ends.
     */
    private void mergeCardeaseCredentialsProperties(SQLiteDatabase db) {
        String cardEaseTerminalId;
        String transactionKey;
        String webMISUsername;
        String webMISPassword;

        boolean liveMode = selectBoolean(db, Table.PROPERTIES, "liveMode", true);

        if(liveMode) {
            cardEaseTerminalId = selectString(db, Table.PROPERTIES, "liveCardEaseTerminalId", "");
            transactionKey = selectString(db, Table.PROPERTIES, "liveTransactionKey", "");
            webMISUsername = selectString(db, Table.PROPERTIES, "liveWebMISUsername", "");
            webMISPassword = selectString(db, Table.PROPERTIES, "liveWebMISPassword", "");
        } else {
            cardEaseTerminalId = selectString(db, Table.PROPERTIES, "testCardEaseTerminalId", "");
            transactionKey = selectString(db, Table.PROPERTIES, "testTransactionKey", "");
            webMISUsername = selectString(db, Table.PROPERTIES, "testWebMISUsername", "");
            webMISPassword = selectString(db, Table.PROPERTIES, "testWebMISPassword", "");
        }

        try {
            db.beginTransaction();

            insertString(db, Table.PROPERTIES, "cardEaseTerminalId", cardEaseTerminalId);
            insertString(db, Table.PROPERTIES, "transactionKey", transactionKey);
            insertString(db, Table.PROPERTIES, "webMISUsername", webMISUsername);
            insertString(db, Table.PROPERTIES, "webMISPassword", webMISPassword);

            db.setTransactionSuccessful();
        } catch (ChipDnaMobileException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Resets public Failed records to Pending with no error codes when their only error code is
     * 5107, so they are retried. Records whose last retry came more than 30 days (2592000 seconds)
     * after creation keep their state. Example: a last retry 31 days after creation gives 2678400
     * seconds and is skipped; one at 10 days with error codes 5107, is reset.
     */
    private void unfailPrematurelyFailedRecords(SQLiteDatabase db) {
        Cursor result = db.query(Table.OFFLINE_TRANSACTION_RECORDS,
                new String[]{
                        OfflineTransactionRecordColumn.GUID,
                        OfflineTransactionRecordColumn.LAST_RETRY_DATE_AND_TIME,
                        OfflineTransactionRecordColumn.DATE_AND_TIME,
                        OfflineTransactionRecordColumn.ERROR_CODES
                },
                String.format("%s=? AND %s=?", OfflineTransactionRecordColumn.STATE, OfflineTransactionRecordColumn.SCOPE),
                new String[]{ OfflineRequest.CEMOfflineRequestState.Failed.toString(),
                        OfflineTransactionRecord.Scope.PUBLIC.name()},
                null,
                null,
                null);

        // GUIDs are collected first and updated only after the cursor is closed.
        ArrayList<Integer> guidsForReset = new ArrayList<>();

        if(result != null && result.moveToFirst()) {
            do {
                // Check how old this record is - if it's over 30 days old we don't modify the state.
                String lastRetryDateAndTimeStr = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.LAST_RETRY_DATE_AND_TIME));
                // Records never retried skip the age check and go straight to the error code test.
                if(lastRetryDateAndTimeStr != null && lastRetryDateAndTimeStr.length() > 0) {
                    try {
                        // Both timestamps use the pattern yyyy-MM-dd-HH-mm-ss in UTC with
                        // Locale.US, so they parse the same whatever the device locale is.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date lastRetryDate = dateFormat.parse(lastRetryDateAndTimeStr);
                        Date recordDate = dateFormat.parse( result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.DATE_AND_TIME)));

                        // Difference in whole seconds between the last retry and the record's
                        // creation.
                        long secondsBetween = (lastRetryDate.getTime() - recordDate.getTime()) / 1000;

                        // Only reset state if transaction is under 30 days old
                        if( secondsBetween > 2592000) continue; // 30 days in seconds.
                    } catch (ParseException e) {
                        // Shouldn't ever be an issue but if there is then just reset the state
                    }
                }

                // Codes are stored comma-separated, possibly with a trailing comma; empty pieces
                // are skipped, so 5107, gives the single code 5107.
                String errorCodesUnSplit = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.ERROR_CODES));
                List<Integer> errorCodesInts = new ArrayList<>();
                String[] errorCodesStrings = errorCodesUnSplit.split(",");
                for (String errorCodeString : errorCodesStrings) {
                    if (errorCodeString.length() > 0) {
                        errorCodesInts.add(Integer.parseInt(errorCodeString));
                    }
                }

                // Only a record whose sole code is 5107 qualifies; 5107,5029 has two codes and
                // stays Failed.
                if(errorCodesInts.size() == 1 && errorCodesInts.get(0) == 5107) {
                    guidsForReset.add(result.getInt(result.getColumnIndex(OfflineTransactionRecordColumn.GUID)));
                }

            } while (result.moveToNext());
        }

        result.close();

        // Each collected record gets state Pending and a NULL error_codes column.
        if(!guidsForReset.isEmpty()) {
            for (Integer guid : guidsForReset) {
                ContentValues values = new ContentValues();
                values.put(OfflineTransactionRecordColumn.STATE, OfflineRequest.CEMOfflineRequestState.Pending.name());
                values.putNull(OfflineTransactionRecordColumn.ERROR_CODES);
                db.update(Table.OFFLINE_TRANSACTION_RECORDS,
                        values,
                        String.format("%s=?", OfflineTransactionRecordColumn.GUID),
                        new String[]{guid.toString()});
            }
        }
    }

    /**
     * Deletes legacy SaleConf and RefundConf records whose error_codes text contains 5029
     * anywhere; a NULL error_codes column never matches. GUIDs are gathered first and deleted
     * after the cursor is closed, and a failed delete is only logged.
     */
    private void removeAlreadyConfirmedOfflineRecords(SQLiteDatabase db) {

        Cursor result = db.query(Table.OFFLINE_TRANSACTION_RECORDS,
                new String[]{ OfflineTransactionRecordColumn.GUID, OfflineTransactionRecordColumn.ERROR_CODES },
                String.format("%s=? OR %s=?", OfflineTransactionRecordColumn.TYPE, OfflineTransactionRecordColumn.TYPE),
                new String[]{"SaleConf", "RefundConf"},
                null,
                null,
                null);



        ArrayList<Integer> guidsForAlreadyConfirmedTransactions = new ArrayList<>();

        if(result != null && result.moveToFirst()) {

            do {
                String errorCodesUnSplit = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.ERROR_CODES));

                if (errorCodesUnSplit != null && errorCodesUnSplit.contains("5029")) {
                    guidsForAlreadyConfirmedTransactions.add(result.getInt(result.getColumnIndex(OfflineTransactionRecordColumn.GUID)));
                }
            } while (result.moveToNext());
        }

        if (result != null) {
            result.close();
        }


        if(!guidsForAlreadyConfirmedTransactions.isEmpty()) {
            for(Integer guid : guidsForAlreadyConfirmedTransactions) {
                try {
                    deleteTransactionRecordWithGuid(guid, db);
                } catch(ChipDnaMobileException e) {
                    Timber.w(e, "Failed to remove already confirmed record");
                }
            }
        }

    }

    /**
     * Deletes the legacy record with this GUID; a GUID with no row deletes nothing and does not
     * throw.
     */
    void deleteTransactionRecordWithGuid(int guid, SQLiteDatabase db) throws ChipDnaMobileException {
        long result = db.delete(Table.OFFLINE_TRANSACTION_RECORDS,
                OfflineTransactionRecordColumn.GUID + "=?",
                new String[] { guid + "" });
        if (result == -1) throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
    }

    /**
     * Copies all legacy offline records and device events into the register and queue tables. A
     * ChipDnaMobileException from reading or writing is logged and not rethrown, and the legacy
     * tables are left unchanged either way.
     */
    private void migrateToTransactionRegister(SQLiteDatabase db) {
        try {
            List<OfflineTransactionRecord> offlineTransactionRecords = getAllOfflineTransactionRecords(db);
            if (!offlineTransactionRecords.isEmpty())
                migrateTransactionRecords(db, offlineTransactionRecords);

            List<OfflineRecord> deviceEvents = getAllOfflineDeviceEvents(db);
            if (!deviceEvents.isEmpty())
                migrateDeviceEventRecords(db, deviceEvents);

        } catch (ChipDnaMobileException e) {
            Timber.w(e, "Failed data migration To TransactionRegister/TransactionQeueu");
        }
    }

    /**
     * Copies each legacy record inside one transaction. Every record except a RecoveryVoid gets a
     * transaction_register row, and every record gets an offline_queue row linked to it through
     * register_id and a shared migrated user reference. A failed insert throws and ends the
     * transaction unmarked, so none of the copies are kept.
     */
    private void migrateTransactionRecords(SQLiteDatabase db, List<OfflineTransactionRecord> offlineTransactionRecords) throws ChipDnaMobileException {

        try {
            db.beginTransaction();

            for (OfflineTransactionRecord record : offlineTransactionRecords) {
                long registerRecordId = 0;
                String migratedUserRef = null;

                // RecoveryVoid records get no register row, so their queue entry has neither a
                // user reference nor a register id.
                if (record.getType() != CCInternalOfflineRequestType.RecoveryVoid) {
                    // Create TransactionRegister record
                    ContentValues valuesForRegisterRecord = new ContentValues();

                    // Builds a migration user reference from the old reference and the current
                    // time in milliseconds. Example: reference INV1 at 12345 ms gives
                    // INV1_ChipDnaMobileMigration_12345, and a null or blank reference gives
                    // ChipDnaMobileMigration_12345.
                    migratedUserRef = String.format("%sChipDnaMobileMigration_%d",
                            ((record.getUserReference() != null && record.getUserReference().trim().length() > 0) ? record.getUserReference() + "_" : ""),
                            (new Date()).getTime());
                    valuesForRegisterRecord.put(TransactionRegisterColumn.USER_REFERENCE, migratedUserRef);

                    valuesForRegisterRecord.put(TransactionRegisterColumn.AMOUNT, record.getAmount());
                    valuesForRegisterRecord.put(TransactionRegisterColumn.GRATUITY, record.getGratuity());
                    // LIVE or STAGING, taken from the legacy live mode flag.
                    valuesForRegisterRecord.put(TransactionRegisterColumn.ENVIRONMENT, record.isLiveMode()? "LIVE" : "STAGING");
                    valuesForRegisterRecord.put(TransactionRegisterColumn.DATE_TIME, record.getDateAndTime());

                    // Sale, confirmation and void legacy types map to register type Sale, and
                    // their refund counterparts map to Refund; any other type leaves
                    // transaction_type unset.
                    switch (record.getType()) {
                        case Sale:
                        case SaleConf:
                        case SaleVoid:
                            valuesForRegisterRecord.put(TransactionRegisterColumn.TRANSACTION_TYPE, String.valueOf(TransactionRegisterEntry.TransactionType.Sale));
                            break;
                        case Refund:
                        case RefundConf:
                        case RefundVoid:
                            valuesForRegisterRecord.put(TransactionRegisterColumn.TRANSACTION_TYPE, String.valueOf(TransactionRegisterEntry.TransactionType.Refund));
                            break;
                        default:
                            break;
                    }

                    // Legacy Pending becomes register state Confirmed, Failed becomes Authorised,
                    // and any other state becomes Unknown.
                    if (record.getState() == OfflineRequest.CEMOfflineRequestState.Pending) {
                        valuesForRegisterRecord.put(TransactionRegisterColumn.STATE, String.valueOf(TransactionRegisterEntry.TransactionState.Confirmed));
                    } else if(record.getState() == OfflineRequest.CEMOfflineRequestState.Failed) {
                        valuesForRegisterRecord.put(TransactionRegisterColumn.STATE, String.valueOf(TransactionRegisterEntry.TransactionState.Authorised));
                    } else {
                        valuesForRegisterRecord.put(TransactionRegisterColumn.STATE, String.valueOf(TransactionRegisterEntry.TransactionState.Unknown));
                    }

                    // Every migrated entry is recorded as Approved with no post-commit close
                    // required.
                    valuesForRegisterRecord.put(TransactionRegisterColumn.RESULT, String.valueOf(TransactionResultEnum.Approved));
                    valuesForRegisterRecord.put(TransactionRegisterColumn.CLOSE_REQUIRED, (Boolean) false);

                    registerRecordId = db.insert(Table.TRANSACTION_REGISTER, null, valuesForRegisterRecord);
                    if (registerRecordId == -1) {
                        throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
                    }
                }

                // Create TransactionQueue record
                ContentValues valuesForOfflineQueue = new ContentValues();
                // The queue entry copies the request details, state and error codes unchanged.
                valuesForOfflineQueue.put(OfflineQueueColumn.DATE_AND_TIME, record.getDateAndTime());
                valuesForOfflineQueue.put(OfflineQueueColumn.LAST_RETRY, record.getLastRetryDateAndTime());
                valuesForOfflineQueue.put(OfflineQueueColumn.SERVER_URL, record.serverURL);
                valuesForOfflineQueue.put(OfflineQueueColumn.SERVER_TIMEOUT, record.serverTimeout);
                valuesForOfflineQueue.put(OfflineQueueColumn.REQUEST_XML, record.requestXML);
                valuesForOfflineQueue.put(OfflineQueueColumn.STATE, String.valueOf(record.getState()));
                valuesForOfflineQueue.put(OfflineQueueColumn.ERRORS, record.getErrorCodesString());

                if (migratedUserRef != null) {
                    valuesForOfflineQueue.put(OfflineQueueColumn.USER_REFERENCE, migratedUserRef);
                }

                // Queue type for public records is chosen by auth type first: DEFERRED_AUTH
                // becomes DeferredAuth and VOICE_REFERRAL becomes VoiceReferral. Otherwise it
                // follows the legacy type: confirmations become Conf, voids become Void, Refund
                // stays Refund, and anything else becomes Offline. Records of any other scope
                // become RecoveryVoid whatever their type.
                if(record.getScope() == OfflineTransactionRecord.Scope.PUBLIC ) {
                    if (record.getAuthType() == OfflineTransactionRecord.AuthType.DEFERRED_AUTH) {
                        valuesForOfflineQueue.put(OfflineQueueColumn.TYPE, String.valueOf(OfflineRequest.OfflineRequestType.DeferredAuth));
                    } else if (record.getAuthType() == OfflineTransactionRecord.AuthType.VOICE_REFERRAL) {
                        valuesForOfflineQueue.put(OfflineQueueColumn.TYPE, String.valueOf(OfflineRequest.OfflineRequestType.VoiceReferral));
                    } else {
                        // Map the request back to the corresponding transaction request type
                        if (record.getType() == CCInternalOfflineRequestType.SaleConf || record.getType() == CCInternalOfflineRequestType.RefundConf) {
                            valuesForOfflineQueue.put(OfflineQueueColumn.TYPE, String.valueOf(OfflineRequest.OfflineRequestType.Conf));
                        } else if (record.getType() == CCInternalOfflineRequestType.SaleVoid || record.getType() == CCInternalOfflineRequestType.RefundVoid) {
                            valuesForOfflineQueue.put(OfflineQueueColumn.TYPE, String.valueOf(OfflineRequest.OfflineRequestType.Void));
                        } else if (record.getType() == CCInternalOfflineRequestType.Refund) {
                            valuesForOfflineQueue.put(OfflineQueueColumn.TYPE, String.valueOf(OfflineRequest.OfflineRequestType.Refund));
                        } else {
                            valuesForOfflineQueue.put(OfflineQueueColumn.TYPE, String.valueOf(OfflineRequest.OfflineRequestType.Offline));
                        }
                    }
                } else {
                    valuesForOfflineQueue.put(OfflineQueueColumn.TYPE, String.valueOf(OfflineRequest.OfflineRequestType.RecoveryVoid));
                }

                // register_id is set only when a register row was made; otherwise the column stays
                // NULL.
                if (record.getType() != CCInternalOfflineRequestType.RecoveryVoid) {
                    valuesForOfflineQueue.put(OfflineQueueColumn.REGISTER_ID, registerRecordId);
                }

                // Save the transaction queue request to database
                long offlineQueueEntryResult = db.insert(Table.OFFLINE_QUEUE, null, valuesForOfflineQueue);
                if (offlineQueueEntryResult == -1) {
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Turns each legacy device event into a DeviceEvent queue entry with no register link, inside
     * one transaction. Insert results are not checked, so a failed insert leaves that event out
     * and the rest are still committed.
     */
    private void migrateDeviceEventRecords(SQLiteDatabase db, List<OfflineRecord> deviceEvents) {
        try {
            db.beginTransaction();

            for (OfflineRecord record : deviceEvents) {

                // Save device event as transaction queue record in the database
                ContentValues valuesForOfflineQueue = new ContentValues();
                valuesForOfflineQueue.put(OfflineQueueColumn.DATE_AND_TIME, record.getDateAndTime());
                valuesForOfflineQueue.put(OfflineQueueColumn.LAST_RETRY, record.getLastRetryDateAndTime());
                valuesForOfflineQueue.put(OfflineQueueColumn.SERVER_URL, record.serverURL);
                valuesForOfflineQueue.put(OfflineQueueColumn.SERVER_TIMEOUT, record.serverTimeout);
                valuesForOfflineQueue.put(OfflineQueueColumn.REQUEST_XML, record.requestXML);
                valuesForOfflineQueue.put(OfflineQueueColumn.STATE, String.valueOf(record.getState()));
                valuesForOfflineQueue.put(OfflineQueueColumn.ERRORS, record.getErrorCodesString());
                valuesForOfflineQueue.put(OfflineQueueColumn.TYPE, String.valueOf(OfflineRequest.OfflineRequestType.DeviceEvent));
                db.insert(Table.OFFLINE_QUEUE, null, valuesForOfflineQueue);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Plain CREATE TABLE, called only from onCreate and from the <= 15 upgrade block where the
     * table is being added; it would fail if the table already existed.
     */
    private void createOfflineQueueTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " +
                Table.OFFLINE_QUEUE +
                " (" +
                OfflineQueueColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                OfflineQueueColumn.DATE_AND_TIME + " TEXT," +
                OfflineQueueColumn.LAST_RETRY + " TEXT," +
                OfflineQueueColumn.SERVER_URL + " TEXT," +
                OfflineQueueColumn.SERVER_TIMEOUT + " TEXT," +
                OfflineQueueColumn.REQUEST_XML + " TEXT," +
                OfflineQueueColumn.STATE + " TEXT," +
                OfflineQueueColumn.ERRORS + " TEXT," +
                OfflineQueueColumn.TYPE + " TEXT," +
                OfflineQueueColumn.REGISTER_ID + " INTEGER," +
                OfflineQueueColumn.USER_REFERENCE + " TEXT" +
                ");");
    }

    /**
     * All register columns are TEXT. amount and gratuity hold whole numbers as text that the total
     * queries parse with Long.parseLong, and the detail columns hold base64 of serialized objects.
     */
    private void createTransactionRegister(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " +
                Table.TRANSACTION_REGISTER +
                " (" +
                TransactionRegisterColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                TransactionRegisterColumn.USER_REFERENCE + " TEXT," +
                TransactionRegisterColumn.AMOUNT + " TEXT," +
                TransactionRegisterColumn.GRATUITY + " TEXT," +
                TransactionRegisterColumn.ENVIRONMENT + " TEXT," +
                TransactionRegisterColumn.CURRENCY + " TEXT," +
                TransactionRegisterColumn.STATE + " TEXT," +
                TransactionRegisterColumn.TRANSACTION_TYPE + " TEXT," +
                TransactionRegisterColumn.TRANSACTION_DETAILS + " TEXT," +
                TransactionRegisterColumn.COMPLETION_DATA + " TEXT," +
                TransactionRegisterColumn.RESULT + " TEXT," +
                TransactionRegisterColumn.CLOSE_REQUIRED + " TEXT," +
                TransactionRegisterColumn.TERMINAL_ID + " TEXT," +
                TransactionRegisterColumn.TRANSACTION_KEY + " TEXT," +
                TransactionRegisterColumn.LINKED_REFUNDS + " TEXT," +
                TransactionRegisterColumn.DATE_TIME + " TEXT," +
                TransactionRegisterColumn.COMPLETION_STATE + " TEXT," +
                TransactionRegisterColumn.COMPLETION_STATE_DATE_TIME + " TEXT" +
                ");");
    }

    /**
     * Includes device_serial_number from the start, which is why the version 25 ALTER can meet an
     * existing column.
     */
    private void createSmartPosTransactionRefs(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " +
                Table.SMART_POS_TRANSACTION_REFS +
                " (" +
                SmartPosTransactionRefsColumn.TRANSACTION_GUID + " TEXT PRIMARY KEY," +
                SmartPosTransactionRefsColumn.USER_REFERENCE + " TEXT," +
                SmartPosTransactionRefsColumn.CARDEASE_REFERENCE + " TEXT," +
                SmartPosTransactionRefsColumn.DEVICE_SERIAL_NUMBER + " TEXT" +
                ");");
    }

    /**
     * device_id is the primary key, so each device has at most one firmware update row, and adding
     * a second row for the same device fails.
     */
    private void createFirmwareProperties(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " +
                Table.FIRMWARE +
                " (" +
                FirmwareUpdatePropertiesColumn.DEVICE_ID + " TEXT PRIMARY KEY," +
                FirmwareUpdatePropertiesColumn.UPDATE_AVAILABLE_DATE + " TEXT," +
                FirmwareUpdatePropertiesColumn.UPDATE_REQUIRED + " TEXT," +
                FirmwareUpdatePropertiesColumn.UPDATE_INCOMPLETE + " TEXT," +
                FirmwareUpdatePropertiesColumn.UPDATE_COMPLETE + " TEXT," +
                FirmwareUpdatePropertiesColumn.LAST_ATTEMPTED_UPDATE_TIME + " TEXT," +
                FirmwareUpdatePropertiesColumn.LAST_SUCCESSFUL_UPDATE_TIME + " TEXT," +
                FirmwareUpdatePropertiesColumn.FILE_TO_UPDATE + " TEXT," +
                FirmwareUpdatePropertiesColumn.TIME_FRAME + " INTEGER" +
                ");");
    }

    /**
     * Rewrites each legacy record's numeric error codes as strings from
     * TransactionErrorCode.getErrorStringByCode, with a comma after each. Example:
     * 5107,5029 becomes the two mapped strings, each followed by a comma. Rows that are NULL or
     * hold only empty pieces are left as they are. A piece that is not a number throws
     * NumberFormatException, which propagates out of onUpgrade. Updates are applied after the
     * cursor is closed.
     */
    private void migrateOfflineTransactionErrorCodes(SQLiteDatabase db) {
        Cursor result = db.query(Table.OFFLINE_TRANSACTION_RECORDS,
                new String[]{ OfflineTransactionRecordColumn.GUID, OfflineTransactionRecordColumn.ERROR_CODES },
                null,
                null,
                null,
                null,
                null);

        HashMap<Integer, ContentValues > convertedErrorMap = new HashMap<>();
        if(result != null && result.moveToFirst()) {
            do {
                String errorCodesUnSplit = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.ERROR_CODES));

                if (errorCodesUnSplit != null) {
                    StringBuilder convertedErrorCodes = new StringBuilder();
                    String[] errorCodesSplit = errorCodesUnSplit.split(",");
                    for (String errorCodeString : errorCodesSplit) {
                        if (errorCodeString.length() > 0) {
                            convertedErrorCodes.append(TransactionErrorCode.getErrorStringByCode(Integer.parseInt(errorCodeString)));
                            convertedErrorCodes.append(",");
                        }
                    }

                    if (convertedErrorCodes.length() > 0) {
                        ContentValues values = new ContentValues();
                        values.put(OfflineTransactionRecordColumn.ERROR_CODES, convertedErrorCodes.toString());
                        convertedErrorMap.put(result.getInt(result.getColumnIndex(OfflineTransactionRecordColumn.GUID)), values);
                    }
                }

            } while (result.moveToNext());
        }

        result.close();

        if(convertedErrorMap.size() > 0) {
            for (int guid : convertedErrorMap.keySet()) {
                db.update(Table.OFFLINE_TRANSACTION_RECORDS,
                        convertedErrorMap.get(guid),
                        OfflineTransactionRecordColumn.GUID + "=?",
                        new String[]{guid+""});
            }
        }

    }

    /**
     * The device event table uses a subset of the legacy offline record column names, so
     * getAllOfflineDeviceEvents can read it with the same constants.
     */
    private void createDeviceEventRecordTableInDatabase(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " +
                Table.DEVICE_EVENTS_RECORDS +
                " (" +
                OfflineTransactionRecordColumn.GUID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                OfflineTransactionRecordColumn.DATE_AND_TIME + " TEXT," +
                OfflineTransactionRecordColumn.LAST_RETRY_DATE_AND_TIME + " TEXT," +
                OfflineTransactionRecordColumn.SERVER_URL + " TEXT," +
                OfflineTransactionRecordColumn.SERVER_TIMEOUT + " TEXT," +
                OfflineTransactionRecordColumn.REQUEST_XML + " TEXT," +
                OfflineTransactionRecordColumn.ERROR_CODES + " TEXT," +
                OfflineTransactionRecordColumn.STATE + " TEXT" +
                ");");
    }

  /**
   * Reports whether the password opens the final database; a null or empty password throws
   * IllegalArgumentException. With no final file yet, any password is accepted, because it will
   * become the key. Otherwise a full open is attempted, which also runs any pending create or
   * upgrade. The finally block then disposes whatever instance is set, so isInitialised is false
   * afterwards even if an instance existed before.
   */
  static boolean correctPassword(String password, Context context) {
    if (password == null) throw new IllegalArgumentException("Password cannot be null");
    if (password.length() == 0) throw new IllegalArgumentException("Password cannot be empty");
    if (DatabaseHelper.newPasswordNeeded(context)) return true;
    try {
      DatabaseHelper.dispose();
      DatabaseHelper.instance = new DatabaseHelper(password, context);
      return true;
    } catch (ChipDnaMobileException e) {
      return false;
    } finally {
      if (DatabaseHelper.instance != null) {
        DatabaseHelper.dispose();
      }
    }
  }

  /**
   * True when the final database file is missing; legacy files are not considered.
   */
  static boolean newPasswordNeeded(Context context) {
    File encryptedDatabase = getDatabaseFile(context);
    return !encryptedDatabase.exists();
  }

  boolean changePassword(String newPassword) {
    if (newPassword == null) throw new IllegalArgumentException("Password cannot be null");
    if (newPassword.length() == 0) throw new IllegalArgumentException("Password cannot be empty");
    this.db.rawExecSQL(String.format("PRAGMA rekey = %s", DatabaseUtils.sqlEscapeString(newPassword)), new Object[]{});
    this.password = newPassword;
    return true;
  }

  /**
   * Stores the addresses as one comma-joined string under receiptCopyToEmailAddresses, so an
   * address containing a comma would be read back as two.
   */
  void insertCopyToEmailAddresses(String table, Vector<String> receiptCopyToEmailAddresses) throws ChipDnaMobileException {
    String value = createStringFromStringVector(receiptCopyToEmailAddresses, ',');
    insertString(table, "receiptCopyToEmailAddresses", value);
  }

  /**
   * Stores the currency as numeric code, character code, exponent and symbol joined by commas, for
   * example 978,EUR,2,€; a null currency stores NULL.
   */
  void insertCurrency(String table, String property, Currency currency) throws ChipDnaMobileException {
    String value = createStringFromCurrency(currency);
    insertString(table, property, value);
  }

  /**
   * Joins with | instead of a comma; a null vector stores NULL and an empty one stores an empty
   * string.
   */
  void insertStringVector(String table, String property, Vector<String> setData) throws ChipDnaMobileException {
    String value = createStringFromStringVector(setData, '|');
    insertString(table, property, value);
  }

  void insertString(String table, String property, String value) throws ChipDnaMobileException {
    insertString(this.db, table, property, value);
  }

  /**
   * Upsert on the name primary key: REPLACE deletes any row with the same name and inserts the new
   * pair. The table name is concatenated into the SQL, so it must be one of the Table constants
   * with the name/value layout. Any SQLException becomes FailedToWrite. The db parameter lets
   * upgrade code write through the connection being upgraded.
   */
  void insertString(SQLiteDatabase db, String table, String property, String value) throws ChipDnaMobileException {
    try {
      db.execSQL("REPLACE INTO " + table + " (" +
                      COLUMN_NAME + "," +
                      COLUMN_VALUE + ") VALUES (?,?);",
              new Object[]{property, value});
    } catch (SQLException e) {
      throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
    }
  }

  /**
   * Uses the shared connection; the reader, selectBoolean, treats only the stored text 1 as true.
   */
  void insertBoolean(String table, String property, boolean value) throws ChipDnaMobileException {
    try {
      db.execSQL("REPLACE INTO " + table + " (" +
                      COLUMN_NAME + "," +
                      COLUMN_VALUE + ") VALUES (?,?);",
              new Object[]{property, value});
    } catch (SQLException e) {
      throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
    }
  }

  void insertInteger(String table, String property, int value) throws ChipDnaMobileException {
    insertInteger(this.db, table, property, value);
  }

  /**
   * Same upsert with an int; the TEXT value column keeps it as digits that selectInteger parses
   * back.
   */
  void insertInteger(SQLiteDatabase db, String table, String property, int value) throws ChipDnaMobileException {
    try {
      db.execSQL("REPLACE INTO " + table + " (" +
                      COLUMN_NAME + "," +
                      COLUMN_VALUE + ") VALUES (?,?);",
              new Object[]{property, value});
    } catch (SQLException e) {
      throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
    }
  }

  /**
   * Long variant on the shared connection, read back by selectLong.
   */
  void insertLong(String table, String property, long value) throws ChipDnaMobileException {
    try {
      db.execSQL("REPLACE INTO " + table + " (" +
                      COLUMN_NAME + "," +
                      COLUMN_VALUE + ") VALUES (?,?);",
              new Object[]{property, value});
    } catch (SQLException e) {
      throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
    }
  }

  /**
   * Upserts a file row through replaceOrThrow. identifier is the only primary key, so this
   * replaces any earlier row with the same identifier even if its category or PIN pad type differ.
   * Category and type are stored through toString, the same strings the lookups compare against.
   */
  void insertFile(String fileIdentifier, ChipDnaMobileProperties.FileCategory category, byte[] fileData, String version, String filename, ChipDnaMobileProperties.PINPadType pinPadType) throws ChipDnaMobileException {
    ContentValues tableValues = new ContentValues();
    tableValues.put(FILES_TABLE_COLUMN_IDENTIFIER, fileIdentifier);
    tableValues.put(FILES_TABLE_COLUMN_VERSION, version);
    tableValues.put(FILES_TABLE_COLUMN_DATA, fileData);
    tableValues.put(FILES_TABLE_COLUMN_FILENAME, filename);
    tableValues.put(FILES_TABLE_COLUMN_CATEGORY, category.toString());
    tableValues.put(FILES_TABLE_COLUMN_PINPAD_TYPE, pinPadType.toString());
    try {
      db.replaceOrThrow(Table.FILES, null, tableValues);
    } catch (SQLException e){
      throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
    }
  }

  /**
   * The default is joined and then split again, so a non-null default comes back as a new vector;
   * a null default with no stored row gives null.
   */
  Vector<String> selectReceiptCopyToEmailAddresses(String table, Vector<String> defaultValue) {
    String defaultValueAsString = createStringFromStringVector(defaultValue,',');
    String resultString =  selectString(table, "receiptCopyToEmailAddresses", defaultValueAsString);
    return createStringVectorFromString(resultString, ',');
  }

  /**
   * Round-trips through the comma form; a missing row with a null default returns null.
   */
  Currency selectCurrency(String table, String property, Currency defaultValue) {
    String defaultValueAsString = createStringFromCurrency(defaultValue);
    String resultValue = selectString(table, property, defaultValueAsString);
    return createCurrencyFromString(resultValue);
  }

  boolean selectBoolean(String table, String property, boolean defaultValue) {
    return selectBoolean(this.db, table, property, defaultValue);
  }

  /**
   * The default is turned into 0 or 1 so that a missing row yields it, but any stored value other
   * than the text 1, such as true or 0, reads as false.
   */
  boolean selectBoolean(SQLiteDatabase db, String table, String property, boolean defaultValue) {
    String defaultValueAsString = "0";
    if (defaultValue) defaultValueAsString = "1";
    String resultValue = selectString(db, table, property, defaultValueAsString);
    return "1".equals(resultValue);
  }

  String selectString(String table, String property, String defaultValue) {
    return selectString(this.db, table, property, defaultValue);
  }

  /**
   * Returns the value of the first row whose name matches, or the default when no row matches. A
   * row whose value is NULL returns null rather than the default. The table name is concatenated
   * into the query, as in insertString.
   */
  String selectString(SQLiteDatabase db, String table, String property, String defaultValue) {
    String returnValue = defaultValue;

    String queryString = "SELECT value" +
            " FROM " + table +
            " WHERE " + COLUMN_NAME + "=?";

    Cursor cursor = db.rawQuery(queryString, new String[]{property});
    if (cursor != null) {
        if (cursor.moveToFirst())
            returnValue = cursor.getString(0);
    }

    if (cursor != null) {
        cursor.close();
    }

    return returnValue;
  }

  /**
   * Parses the stored text. A missing row yields the default through its string form, and a value
   * that is not a valid int, or is NULL, makes parseInt throw, which also falls back to the
   * default. Example: a stored abc returns the default.
   */
  int selectInteger(String table, String property, int defaultValue, SQLiteDatabase db) {
    int returnValue = defaultValue;
    String defaultValueAsString = Integer.toString(defaultValue);
    String resultString = selectString(db, table, property, defaultValueAsString);
    try {
      returnValue = Integer.parseInt(resultString);
    } catch (NumberFormatException e) {   } // return the default value
    return returnValue;
  }

  int selectInteger(String table, String property, int defaultValue) {
    return selectInteger(table, property, defaultValue, this.db);
  }

  /**
   * Same fallback rules as selectInteger, for long values.
   */
  long selectLong(String table, String property, long defaultValue) {
    long returnValue = defaultValue;
    String defaultValueAsString = String.valueOf(defaultValue);
    String resultString =  selectString(table, property, defaultValueAsString);
    try {
      returnValue = Long.parseLong(resultString);
    } catch (NumberFormatException e) {  } // return the default value
    return returnValue;
  }

  /**
   * Reads a |-joined value; createStringVectorFromString explains how empty pieces behave.
   */
  Vector<String> selectStringVector(String table, String property, Vector<String> defaultValue) {
    String defaultValueAsString = createStringFromStringVector(defaultValue,'|');
    String resultString = selectString(table, property, defaultValueAsString);
    return createStringVectorFromString(resultString, '|');
  }

  /**
   * Stores a Java-serialized object as the bound value, so it belongs in a BLOB-valued table such
   * as transaction_details. If serialization fails, serializeObject returns null and NULL is
   * stored.
   */
  void insertObjectIntoDb(String table, String property, Serializable object) throws ChipDnaMobileException {
    try {
      db.execSQL("REPLACE INTO " + table + " (" +
                      COLUMN_NAME + "," +
                      COLUMN_VALUE + ") VALUES (?,?);",
              new Object[]{property, serializeObject(object)});
    } catch (SQLException e) {
      throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
    }
  }

  Object selectObjectFromDb(String table, String property) {
    return selectObjectFromDb(table, property, this.db);
  }

  /**
   * Returns the deserialized object, or null when the row is missing, its value is NULL or
   * deserialization fails, so callers cannot tell these cases apart.
   */
  Object selectObjectFromDb(String table, String property, SQLiteDatabase db) {
    Object returnValue = null;
    String queryString = "SELECT value" +
            " FROM " + table +
            " WHERE " + COLUMN_NAME + "=?";
    Cursor cursor = db.rawQuery(queryString, new String[]{property});
    byte[] returnValue2 = null;
    if (cursor != null) {
      if (cursor.moveToFirst())
        returnValue2 = cursor.getBlob(0);
    }
    if (cursor != null) {
        cursor.close();
    }
    if (returnValue2 != null) {
      returnValue = deserializeObject(returnValue2);
      return returnValue;
    } else {
      return null;
    }
  }

  /**
   * Deletes the file matching identifier, category and PIN pad type; anything other than exactly
   * one deleted row, including none, throws FailedToWrite.
   */
  void deleteFile(String identifier, ChipDnaMobileProperties.FileCategory fileCategory, ChipDnaMobileProperties.PINPadType pinPadType) throws ChipDnaMobileException {
    int affectedRows = db.delete(Table.FILES, String.format("%s=? AND %s=? AND %s=?",
            FILES_TABLE_COLUMN_IDENTIFIER, FILES_TABLE_COLUMN_CATEGORY, FILES_TABLE_COLUMN_PINPAD_TYPE),
            new String[] { identifier, fileCategory.toString(), pinPadType.toString() });
    if (affectedRows != 1) throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
  }

  /**
   * Counts rows matching all three keys. The arguments are listed in placeholder order,
   * identifier, PIN pad type, then category, matching %2$s, %3$s and %4$s.
   */
  boolean fileExists(String fileIdentifier, ChipDnaMobileProperties.FileCategory fileCategory, ChipDnaMobileProperties.PINPadType pinPadType) {
    return DatabaseUtils.longForQuery(db,
            String.format("SELECT COUNT(%2$s) FROM %1$s WHERE %2$s=? AND %3$s=? AND %4$s=?",
                    Table.FILES, FILES_TABLE_COLUMN_IDENTIFIER, FILES_TABLE_COLUMN_PINPAD_TYPE, FILES_TABLE_COLUMN_CATEGORY),
            new String[] { fileIdentifier, pinPadType.toString(), fileCategory.toString() }) > 0;
  }

  /**
   * Maps identifier to version for all files of one category and PIN pad type; the map is empty
   * when none match.
   */
  HashMap<String, String> selectFileIdentifierVersions(ChipDnaMobileProperties.FileCategory fileCategory, ChipDnaMobileProperties.PINPadType pinPadType) {
    Cursor result = db.query(Table.FILES,
            new String[]{ FILES_TABLE_COLUMN_IDENTIFIER, FILES_TABLE_COLUMN_VERSION },
            String.format("%s=? AND %s=?", FILES_TABLE_COLUMN_CATEGORY, FILES_TABLE_COLUMN_PINPAD_TYPE),
            new String[] { fileCategory.toString(), pinPadType.toString() },
            null,
            null,
            null,
            null);

    HashMap<String, String> fileIdentifierVersions = new HashMap<>();
    if(result != null && result.moveToFirst()) {
      do {
        fileIdentifierVersions.put(result.getString(result.getColumnIndex(FILES_TABLE_COLUMN_IDENTIFIER)),
                result.getString(result.getColumnIndex(FILES_TABLE_COLUMN_VERSION)));
      } while (result.moveToNext());
    }
    if (result != null) { result.close(); }
    return fileIdentifierVersions;
  }

  /**
   * Maps filename to version for one category and PIN pad type; if two rows share a filename, the
   * later one read overwrites the earlier.
   */
  HashMap<String, String> selectFileNameVersions(ChipDnaMobileProperties.FileCategory fileCategory, ChipDnaMobileProperties.PINPadType pinPadType) {
    Cursor result = db.query(Table.FILES,
            new String[]{ FILES_TABLE_COLUMN_FILENAME, FILES_TABLE_COLUMN_VERSION },
            String.format("%s=? AND %s=?", FILES_TABLE_COLUMN_CATEGORY, FILES_TABLE_COLUMN_PINPAD_TYPE),
            new String[] { fileCategory.toString(), pinPadType.toString() },
            null,
            null,
            null,
            null);

    HashMap<String, String> fileNameVersions = new HashMap<>();
    if(result != null && result.moveToFirst()) {
      do {
        fileNameVersions.put(result.getString(result.getColumnIndex(FILES_TABLE_COLUMN_FILENAME)),
                result.getString(result.getColumnIndex(FILES_TABLE_COLUMN_VERSION)));
      } while (result.moveToNext());
    }
    if (result != null) { result.close(); }
    return fileNameVersions;
  }

  /**
   * Looks up the stored filename. The version filter is added only when a version is given, and
   * the argument array grows to match. When no row matches, stringForQuery throws
   * SQLiteDoneException, which is not caught here.
   */
  String selectFilename(String fileIdentifier, ChipDnaMobileProperties.FileCategory fileCategory, ChipDnaMobileProperties.PINPadType pinPadType, String version) {
    StringBuilder queryString = new StringBuilder();
    queryString.append(String.format("SELECT %1$s FROM %2$s WHERE %3$s=? AND  %4$s=? AND %5$s=?",
            FILES_TABLE_COLUMN_FILENAME,
            Table.FILES,
            FILES_TABLE_COLUMN_IDENTIFIER,
            FILES_TABLE_COLUMN_PINPAD_TYPE,
            FILES_TABLE_COLUMN_CATEGORY));

      String[] selectionArgs;
    if (version != null) {
      queryString.append(String.format(" AND %s=?", FILES_TABLE_COLUMN_VERSION));
      selectionArgs = new String[] { fileIdentifier, pinPadType.toString(), fileCategory.toString(), version };
    } else {
      selectionArgs = new String[] { fileIdentifier, pinPadType.toString(), fileCategory.toString() };
    }

    return DatabaseUtils.stringForQuery(db, queryString.toString(), selectionArgs);
  }

  /**
   * Reads a file's bytes in chunks of at most 1,000,000 bytes using substr, so no single cursor
   * row holds the whole blob. It first asks SQLite for length(data), then loops over inclusive
   * 1-based ranges. Returns null when the file is missing (SQLiteDoneException from the length
   * query) or its data is empty.
   */
  byte[] selectFileData(String fileIdentifier, ChipDnaMobileProperties.FileCategory fileCategory, String version, ChipDnaMobileProperties.PINPadType pinPadType) {
    StringBuilder whereString = new StringBuilder();
    whereString.append(String.format(" %s=? AND %s=? AND %s=?",
            FILES_TABLE_COLUMN_IDENTIFIER,
            FILES_TABLE_COLUMN_PINPAD_TYPE,
            FILES_TABLE_COLUMN_CATEGORY));
      String[] selectionArgs;
    if (version != null) {
      whereString.append(String.format(" AND %s=? ",
              FILES_TABLE_COLUMN_VERSION));
      selectionArgs = new String[] { fileIdentifier, pinPadType.toString(), fileCategory.toString(), version };
    } else {
      selectionArgs = new String[] { fileIdentifier, pinPadType.toString(), fileCategory.toString() };
    }

    StringBuilder lengthQueryString = new StringBuilder();
    // The same WHERE text and arguments serve both the length query and each chunk query.
    lengthQueryString.append(String.format("SELECT length(%1$s) FROM %2$s WHERE %3$s",
            FILES_TABLE_COLUMN_DATA,
            Table.FILES,
            whereString.toString()));

    ByteList byteList = new ByteList();

    long dataLength;
    try {
      dataLength = DatabaseUtils.longForQuery(db, lengthQueryString.toString(), selectionArgs);
    } catch (SQLiteDoneException e) {
      Timber.w(e, "File not found: %s", fileIdentifier);
      return null;
    }

    // Example for 2,500,000 bytes: chunks start at 1, 1,000,001 and 2,000,001, the last returning
    // the remaining 500,000 bytes, and the loop stops once start becomes 2,500,001.
    long start = 1, end = dataLength, dataLimit = 1000000; // Substr start index is 1 based and ranges are inclusive.

    // end marks the last byte of the current chunk, capped at one chunk length.
    if (end > dataLimit) {
      end = dataLimit;
    }

    // A zero length gives start 1 > end 0, so the loop never runs and the method returns null.
    while (start <= end) {

      // Each query asks for substr(data, start, dataLimit); substr on a BLOB counts bytes, and the
      // final chunk is simply shorter.
      Cursor result = db.query(Table.FILES,
              new String[]{ "substr(" + FILES_TABLE_COLUMN_DATA +
                      "," + start + "," + dataLimit + ") as " + FILES_TABLE_COLUMN_DATA },
              whereString.toString(),
              selectionArgs,
              null,
              null,
              null,
              null);

      try {
        // Only the first row the query returns is read for each chunk.
        if (result != null && result.moveToFirst()) {
            byte[] resultdata = result.getBlob(result.getColumnIndex(FILES_TABLE_COLUMN_DATA));
            byteList.add(resultdata, 0, resultdata.length);
        }
      } finally {
        if (result != null) { result.close(); }
      }

      // Advances to the next chunk; end moves a full chunk forward or stops at the total length.
      start = end + 1;

      if (dataLength - end > dataLimit) {
        end += dataLimit;
      } else {
        end = dataLength;
      }
    }

    // An empty result, including zero-length data, is reported as null.
    return byteList.size() > 0 ? byteList.toArray() : null;
  }

  /**
   * Java-serializes the object into a byte array. Try-with-resources closes the stream before
   * toByteArray, which flushes any buffered bytes into bos. Returns null if writing fails, for
   * example when the object holds a field that is not serializable.
   */
  private static byte[] serializeObject(Serializable object)
  {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
          out.writeObject(object);
      } catch (IOException ioe) {
          Timber.w(ioe, "Serialize object error");
          return null;
      }
      return bos.toByteArray();
  }

  /**
   * Reads one object back with ObjectInputStream. Any exception, such as corrupt bytes or an
   * unknown class, yields null; a failure while closing still returns the object already read.
   */
  private static Object deserializeObject(byte[] bytes)
  {
      ByteArrayInputStream byteArrayIn = new ByteArrayInputStream(bytes);
      ObjectInputStream in = null;
      Object result = null;
      try
      {
          in = new ObjectInputStream(byteArrayIn);
          result = in.readObject();
      }
      catch (Exception e)
      {
          return null;
      }
      finally {
          try {
              if(in != null)
                  in.close();
        } catch(IOException ex) {
              return  result;
        }
      }
      return  result;
  }

  /**
   * Produces numeric code, character code, exponent and symbol separated by commas. The symbol
   * goes last so createCurrencyFromString can take everything after the third comma. Null in gives
   * null out.
   */
  private static String createStringFromCurrency(Currency currency) {
    String currencyString = null;
    if (currency != null) {
      StringBuffer sb = new StringBuffer();
      sb.append(currency.getNumericCode());
      sb.append(',');
      sb.append(currency.getCharCode());
      sb.append(',');
      sb.append(currency.getExponent());
      sb.append(',');
      sb.append(currency.getSymbol());
      currencyString = sb.toString();
    }
    return currencyString;
  }

  /**
   * Joins the elements with the separator and no trailing separator; null gives null and an empty
   * vector gives an empty string.
   */
  private static String createStringFromStringVector(Vector<String> vectorOfStrings, char separatorChar) {
    String value = null;
    if (vectorOfStrings != null) {
      StringBuffer sb = new StringBuffer();
      boolean firstItem = true;
      for (String stringValue : vectorOfStrings) {
        if (firstItem) firstItem = false;
        else sb.append(separatorChar);
        sb.append(stringValue);
      }
      value = sb.toString();
    }
    return value;
  }

  /**
   * Splits on the separator, keeping empty pieces between separators but dropping a trailing empty
   * piece. Example: a||b| gives a, an empty string, then b; an empty string gives an empty vector
   * and null gives null. A vector that ends in an empty string therefore does not survive a round
   * trip.
   */
  private static Vector<String> createStringVectorFromString(String stringValue, char separatorChar) {
    Vector<String> vectorOfStrings = null;
    if (stringValue != null) {
        vectorOfStrings = new Vector<>();
      int start = 0;
      int end = stringValue.indexOf(separatorChar);
      while (end != -1) {
        String email = stringValue.substring(start, end);
        vectorOfStrings.addElement(email);
        start = end + 1;
        end = stringValue.indexOf(separatorChar, start);
      }
      if (start < stringValue.length()) {
        String email = stringValue.substring(start);
        vectorOfStrings.addElement(email);
      }
    }
    return vectorOfStrings;
  }

  /**
   * Parses the form built by createStringFromCurrency: the first three fields are cut at the first
   * three commas and the rest is the symbol. Input with fewer than three commas makes substring
   * throw StringIndexOutOfBoundsException, and a non-numeric exponent throws
   * NumberFormatException. The constructor takes numeric code, symbol, character code and exponent
   * in that order. Null or empty input gives null.
   */
  private static Currency createCurrencyFromString(String currencyString) {
    Currency currency = null;
    if (currencyString != null && currencyString.length() > 0) {
      int start = 0;
      int end = currencyString.indexOf(',');
      String numericCodeString = currencyString.substring(start, end);
      start = end + 1;
      end = currencyString.indexOf(',', start);
      String charCodeString = currencyString.substring(start, end);
      start = end + 1;
      end = currencyString.indexOf(',', start);
      String exponentString = currencyString.substring(start, end);
      start = end + 1;
      String symbol = currencyString.substring(start);
      currency = new Currency(numericCodeString, symbol, charCodeString,
              Integer.parseInt(exponentString));
    }
    return currency;
  }

  /**
   * These three expose the shared connection's transaction so a caller can group several helper
   * calls. They must be used as begin, mark successful, then end in a finally block. Helpers that
   * open their own transaction then nest inside the caller's.
   */
  void beginTransaction() {
    db.beginTransaction();
  }

  void setTransactionSuccessful() {
    db.setTransactionSuccessful();
  }

  void endTransaction() {
    db.endTransaction();
  }

  /**
   * Removes the intermediate encrypted database and the final file; a missing final file also
   * makes delete return false and only logs a warning.
   */
  static void deleteEncryptedDatabase(Context context) {
      context.deleteDatabase(DATABASE_NAME_ENCRYPTED);
      if(!getDatabaseFile(context).delete()) {
          Timber.w("Failed to delete database");
      }
  }

  /**
   * Removes the three files in the database directory by name and the final file by path; a failed
   * delete of the final file is only logged.
   */
  static void deleteDatabases(Context context) {
    context.deleteDatabase(DATABASE_NAME);
    context.deleteDatabase(DATABASE_NAME_ENCRYPTED);
    context.deleteDatabase(TMS_DATABASE_NAME);
      if(!getDatabaseFile(context).delete()) {
          Timber.w("Failed to delete database");
      }
  }


  /**
   * Deletes register rows whose date_time sorts before the cut-off and returns how many there
   * were. The cut-off must parse with OfflineUtils.convertSdkDateStringToDate, otherwise
   * FailedToWrite is thrown. The comparison is on text, so it follows chronological order only as
   * far as the stored and given date strings sort that way as text.
   */
  long deleteAllExpiredRegisterEntries(String expiredCutOffDate)  throws ChipDnaMobileException {
      try {
          OfflineUtils.convertSdkDateStringToDate(expiredCutOffDate);
      } catch (Exception e) {
          e.printStackTrace();
          throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
      }

      final String QUERY_SELECT_EXPIRED_REGISTER_ENTRIES = String.format("SELECT count(%1$s.%2$s) FROM %1$s WHERE %1$s.%3$s < ? ;",
              Table.TRANSACTION_REGISTER,
              TransactionRegisterColumn.ID,
              TransactionRegisterColumn.DATE_TIME);

      final String QUERY_WHERE_EXPIRED_REGISTER_ENTRIES = String.format(" %s.%s < ? ",
              Table.TRANSACTION_REGISTER,
              TransactionRegisterColumn.DATE_TIME);

      // Counted first so the delete and VACUUM are skipped when nothing qualifies; the returned
      // count is this pre-delete figure.
      long count = DatabaseUtils.longForQuery(db,
              QUERY_SELECT_EXPIRED_REGISTER_ENTRIES,
              new String[] { expiredCutOffDate });

      if (count > 0) {
          try {
              db.beginTransaction();
              db.delete(Table.TRANSACTION_REGISTER,
                      QUERY_WHERE_EXPIRED_REGISTER_ENTRIES,
                      new String[] {expiredCutOffDate});

              db.setTransactionSuccessful();
          } finally {
              db.endTransaction();
          }
          // VACUUM runs after endTransaction because SQLite refuses it inside a transaction; it
          // rebuilds the file to reclaim the freed space.
          db.execSQL("VACUUM");
      }
      return count;
    }

  /**
   * Deletes old finished register rows. A row qualifies when no offline_queue row points at it
   * through register_id, its state is neither Authorised nor PartiallyConfirmed, and its date_time
   * sorts before the cut-off. Returns the count taken before deleting.
   */
  long deleteCompletedRegisterEntries(String completedCutOffDate)  throws ChipDnaMobileException {
      try {
          OfflineUtils.convertSdkDateStringToDate(completedCutOffDate);
      } catch (Exception e) {
          e.printStackTrace();
          throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
      }

      // A NULL state makes != yield NULL, so such rows are never deleted. Both queries bind the
      // same three arguments in the same order: the two kept states, then the cut-off.
      final String QUERY_WHERE_DELETE_COMPLETED_REGISTER_ENTRIES = String.format(
              "NOT EXISTS (" +
              "  SELECT * FROM  %2$s  WHERE %1$s.%3$s = %2$s.%4$s " +
              ") " +
              " AND %1$s.%5$s != ? " +
              " AND %1$s.%5$s != ? " +
              " AND %1$s.%6$s < ? ;",
              Table.TRANSACTION_REGISTER,
              Table.OFFLINE_QUEUE,
              TransactionRegisterColumn.ID,
              OfflineQueueColumn.REGISTER_ID,
              TransactionRegisterColumn.STATE,
              TransactionRegisterColumn.DATE_TIME);

        final String QUERY_SELECT_COMPLETED_REGISTER_ENTRIES = String.format(
                "SELECT count(%1$s.%3$s) FROM %1$s WHERE " +
                        "NOT EXISTS (" +
                        "  SELECT * FROM  %2$s  WHERE %1$s.%3$s = %2$s.%4$s " +
                        ") " +
                        " AND %1$s.%5$s != ? " +
                        " AND %1$s.%5$s != ? " +
                        " AND %1$s.%6$s < ? ;",
                Table.TRANSACTION_REGISTER,
                Table.OFFLINE_QUEUE,
                TransactionRegisterColumn.ID,
                OfflineQueueColumn.REGISTER_ID,
                TransactionRegisterColumn.STATE,
                TransactionRegisterColumn.DATE_TIME);

      long count = DatabaseUtils.longForQuery(db,
              QUERY_SELECT_COMPLETED_REGISTER_ENTRIES,
              new String[] {
                      TransactionRegisterEntry.TransactionState.Authorised.name(),
                      TransactionRegisterEntry.TransactionState.PartiallyConfirmed.name(),
                      completedCutOffDate });

      if (count > 0) {
          try {
              db.beginTransaction();
              db.delete(Table.TRANSACTION_REGISTER,
                      QUERY_WHERE_DELETE_COMPLETED_REGISTER_ENTRIES,
                      new String[] { TransactionRegisterEntry.TransactionState.Authorised.name(),
                                     TransactionRegisterEntry.TransactionState.PartiallyConfirmed.name(),
                                     completedCutOffDate });

              db.setTransactionSuccessful();
          } finally {
              db.endTransaction();
          }
          db.execSQL("VACUUM");
      }
      return count;
  }


    /**
     * Inserts a queue entry and writes the new row id back into the entry as its identifier.
     * error_codes stays NULL when there are none, and last_retry is never set on insert. The
     * transaction nests inside a caller's, as when addTransactionRegisterEntry calls this method.
     */
    OfflineQueueEntry addOfflineQueueEntry(OfflineQueueEntry offlineQueueEntry)  throws ChipDnaMobileException {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(OfflineQueueColumn.USER_REFERENCE, offlineQueueEntry.getUserRef());
            values.put(OfflineQueueColumn.DATE_AND_TIME, offlineQueueEntry.getDateTime());
            values.put(OfflineQueueColumn.SERVER_URL, offlineQueueEntry.getServerUrl());
            values.put(OfflineQueueColumn.SERVER_TIMEOUT, offlineQueueEntry.getTimeout());
            values.put(OfflineQueueColumn.REQUEST_XML, offlineQueueEntry.getRequestXml());
            values.put(OfflineQueueColumn.STATE, String.valueOf(offlineQueueEntry.getState()));
            values.put(OfflineQueueColumn.TYPE, String.valueOf(offlineQueueEntry.getType()));
            values.put(OfflineQueueColumn.REGISTER_ID, offlineQueueEntry.getRegisterId());

            if (offlineQueueEntry.getErrorCodes() != null && !offlineQueueEntry.getErrorCodes().isEmpty())
                values.put(OfflineQueueColumn.ERRORS, offlineQueueEntry.getErrorCodesString());

            long result = db.insert(Table.OFFLINE_QUEUE, null, values);
            if (result == -1) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
            }

            // The row id from insert is the autoincrement id that later updates and deletes match
            // on.
            offlineQueueEntry.setIdentifier(result);
            db.setTransactionSuccessful();

            return offlineQueueEntry;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rewrites the queue row selected by identifier. user_reference is kept when the entry has
     * none, while last_retry, request_xml and error_codes are set to NULL when absent, so the row
     * mirrors the entry. An identifier that matches no row updates nothing and raises no error.
     */
    OfflineQueueEntry updateOfflineQueueEntry(SQLiteDatabase db, OfflineQueueEntry offlineQueueEntry) throws ChipDnaMobileException {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            if (offlineQueueEntry.getUserRef() != null) {
                values.put(OfflineQueueColumn.USER_REFERENCE, offlineQueueEntry.getUserRef());
            }
            values.put(OfflineQueueColumn.DATE_AND_TIME, offlineQueueEntry.getDateTime());
            values.put(OfflineQueueColumn.SERVER_URL, offlineQueueEntry.getServerUrl());
            values.put(OfflineQueueColumn.SERVER_TIMEOUT, offlineQueueEntry.getTimeout());
            values.put(OfflineQueueColumn.STATE, String.valueOf(offlineQueueEntry.getState()));
            values.put(OfflineQueueColumn.TYPE, String.valueOf(offlineQueueEntry.getType()));
            values.put(OfflineQueueColumn.REGISTER_ID, offlineQueueEntry.getRegisterId());

            if (offlineQueueEntry.getLastAttemptDateTime() != null) {
                values.put(OfflineQueueColumn.LAST_RETRY, offlineQueueEntry.getLastAttemptDateTime());
            } else {
                values.putNull(OfflineQueueColumn.LAST_RETRY);
            }

            if (offlineQueueEntry.getRequestXml() != null) {
                values.put(OfflineQueueColumn.REQUEST_XML, offlineQueueEntry.getRequestXml());
            } else {
                values.putNull(OfflineQueueColumn.REQUEST_XML);
            }

            if (offlineQueueEntry.getErrorCodes() != null && !offlineQueueEntry.getErrorCodes().isEmpty()) {
                values.put(OfflineQueueColumn.ERRORS, offlineQueueEntry.getErrorCodesString());
            } else {
                values.putNull(OfflineQueueColumn.ERRORS);
            }

            long result = db.update(Table.OFFLINE_QUEUE,
                    values,
                    OfflineQueueColumn.ID + "=?",
                    new String[]{offlineQueueEntry.getIdentifier() + ""});

            if (result == -1) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
            }

            db.setTransactionSuccessful();
            return offlineQueueEntry;
        } finally {
            db.endTransaction();
        }
    }

    OfflineQueueEntry updateOfflineQueueEntry(OfflineQueueEntry offlineQueueEntry) throws ChipDnaMobileException {
        return updateOfflineQueueEntry(db, offlineQueueEntry);
    }

    /**
     * Deletes by identifier; an identifier matching no row deletes nothing and does not throw.
     */
    void deleteOfflineRequest(OfflineQueueEntry offlineQueueEntry)  throws ChipDnaMobileException {
        long result = db.delete(Table.OFFLINE_QUEUE,
                OfflineQueueColumn.ID + "=?",
                new String[] { offlineQueueEntry.getIdentifier() + "" });
        if (result == -1) throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
    }

    /**
     * Loads the queue entry linked to a register id, ignoring RecoveryVoid and DeviceEvent
     * entries. With several matches the first returned row is used, and with none the result is
     * null. Unknown state or type strings make Enum.valueOf throw IllegalArgumentException out of
     * this method.
     */
    OfflineQueueEntry getOfflineQueueEntryForRegisterEntry(long registerEntryIdentifier) throws ChipDnaMobileException {

        Cursor result = db.query(Table.OFFLINE_QUEUE,
                new String[]{
                        OfflineQueueColumn.ID,
                        OfflineQueueColumn.DATE_AND_TIME,
                        OfflineQueueColumn.LAST_RETRY,
                        OfflineQueueColumn.SERVER_URL,
                        OfflineQueueColumn.SERVER_TIMEOUT,
                        OfflineQueueColumn.REQUEST_XML,
                        OfflineQueueColumn.STATE,
                        OfflineQueueColumn.ERRORS,
                        OfflineQueueColumn.TYPE,
                        OfflineQueueColumn.REGISTER_ID,
                        OfflineQueueColumn.USER_REFERENCE
                },
                String.format("%s=? AND %s!=? AND %s!=?", OfflineQueueColumn.REGISTER_ID, OfflineQueueColumn.TYPE, OfflineQueueColumn.TYPE),
                new String[]{String.valueOf(registerEntryIdentifier),
                        String.valueOf(OfflineRequest.OfflineRequestType.RecoveryVoid),
                        String.valueOf(OfflineRequest.OfflineRequestType.DeviceEvent)},
                null,
                null,
                null);

        if (result == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }

        try {
            OfflineQueueEntry entry = null;

            if (result.moveToFirst()) {
                entry = new OfflineQueueEntry();
                entry.setIdentifier(result.getLong(result.getColumnIndex(OfflineQueueColumn.ID)));
                entry.setDateTime(result.getString(result.getColumnIndex(OfflineQueueColumn.DATE_AND_TIME)));
                entry.setLastAttemptDateTime(result.getString(result.getColumnIndex(OfflineQueueColumn.LAST_RETRY)));
                entry.setServerUrl(result.getString(result.getColumnIndex(OfflineQueueColumn.SERVER_URL)));
                // The timeout is stored as TEXT and read with getInt, which converts numeric text.
                entry.setTimeout(result.getInt(result.getColumnIndex(OfflineQueueColumn.SERVER_TIMEOUT)));
                entry.setRequestXml(result.getString(result.getColumnIndex(OfflineQueueColumn.REQUEST_XML)));

                String stateString = result.getString(result.getColumnIndex(OfflineQueueColumn.STATE));
                // An empty or NULL state leaves the entry's default state.
                if (stateString != null && stateString.length() > 0) {
                    OfflineQueueEntry.OfflineRequestState state = Enum.valueOf(OfflineQueueEntry.OfflineRequestState.class, stateString);
                    entry.setState(state);
                }

                entry.setErrorCodesFromString(result.getString(result.getColumnIndex(OfflineQueueColumn.ERRORS)));

                String typeString = result.getString(result.getColumnIndex(OfflineQueueColumn.TYPE));
                if (typeString != null && typeString.length() > 0) {
                    OfflineRequest.OfflineRequestType type = Enum.valueOf(OfflineRequest.OfflineRequestType.class, typeString);
                    entry.setType(type);
                }

                // register_id is read as a string first because getLong returns 0 for NULL, which
                // would look like a real id.
                String regIdAsString = result.getString(result.getColumnIndex(OfflineQueueColumn.REGISTER_ID));
                if(regIdAsString != null && regIdAsString.trim().length() > 0) {
                    entry.setRegisterId(result.getLong(result.getColumnIndex(OfflineQueueColumn.REGISTER_ID)));
                }

                entry.setUserRef(result.getString(result.getColumnIndex(OfflineQueueColumn.USER_REFERENCE)));
            }

            return entry;
        } finally {
            result.close();
        }
    }

    /**
     * Lists queue entries in one state, oldest first by case-insensitive date_time. A row that
     * fails to convert, such as one with an unknown enum name, is skipped with a printed stack
     * trace instead of aborting the list.
     */
    List<OfflineQueueEntry> getOfflineQueueEntries(OfflineQueueEntry.OfflineRequestState stateFilter)  throws ChipDnaMobileException {
        Cursor result = db.query(Table.OFFLINE_QUEUE,
                new String[]{
                        OfflineQueueColumn.ID,
                        OfflineQueueColumn.DATE_AND_TIME,
                        OfflineQueueColumn.LAST_RETRY,
                        OfflineQueueColumn.SERVER_URL,
                        OfflineQueueColumn.SERVER_TIMEOUT,
                        OfflineQueueColumn.REQUEST_XML,
                        OfflineQueueColumn.STATE,
                        OfflineQueueColumn.ERRORS,
                        OfflineQueueColumn.TYPE,
                        OfflineQueueColumn.REGISTER_ID,
                        OfflineQueueColumn.USER_REFERENCE
                },
                String.format("%s=?", OfflineQueueColumn.STATE),
                new String[]{String.valueOf(stateFilter)},
                null,
                null,
                String.format("%s Collate NOCASE", OfflineQueueColumn.DATE_AND_TIME));

        if (result == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }

        try {
            List<OfflineQueueEntry> offlineQueueEntries = new ArrayList<>();
            if (result.moveToFirst()) {
                do {
                    try {
                        OfflineQueueEntry entry = new OfflineQueueEntry();
                        entry.setIdentifier(result.getLong(result.getColumnIndex(OfflineQueueColumn.ID)));
                        entry.setDateTime(result.getString(result.getColumnIndex(OfflineQueueColumn.DATE_AND_TIME)));
                        entry.setLastAttemptDateTime(result.getString(result.getColumnIndex(OfflineQueueColumn.LAST_RETRY)));
                        entry.setServerUrl(result.getString(result.getColumnIndex(OfflineQueueColumn.SERVER_URL)));
                        entry.setTimeout(result.getInt(result.getColumnIndex(OfflineQueueColumn.SERVER_TIMEOUT)));
                        entry.setRequestXml(result.getString(result.getColumnIndex(OfflineQueueColumn.REQUEST_XML)));

                        String stateString = result.getString(result.getColumnIndex(OfflineQueueColumn.STATE));
                        if (stateString != null && stateString.length() > 0) {
                            OfflineQueueEntry.OfflineRequestState state = Enum.valueOf(OfflineQueueEntry.OfflineRequestState.class, stateString);
                            entry.setState(state);
                        }

                        entry.setErrorCodesFromString(result.getString(result.getColumnIndex(OfflineQueueColumn.ERRORS)));

                        String typeString = result.getString(result.getColumnIndex(OfflineQueueColumn.TYPE));
                        if (typeString != null && typeString.length() > 0) {
                            OfflineRequest.OfflineRequestType type = Enum.valueOf(OfflineRequest.OfflineRequestType.class, typeString);
                            entry.setType(type);
                        }

                        String regIdAsString = result.getString(result.getColumnIndex(OfflineQueueColumn.REGISTER_ID));
                        if(regIdAsString != null && regIdAsString.trim().length() > 0) {
                            entry.setRegisterId(result.getLong(result.getColumnIndex(OfflineQueueColumn.REGISTER_ID)));
                        }

                        entry.setUserRef(result.getString(result.getColumnIndex(OfflineQueueColumn.USER_REFERENCE)));

                        offlineQueueEntries.add(entry);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } while (result.moveToNext());
            }

            return offlineQueueEntries;
        } finally {
            result.close();
        }
    }

    /**
     * Narrows the list to one state, type and user reference. Unlike the single-filter version,
     * state and type are parsed without a NULL check, so such a row throws inside the per-row
     * catch and is skipped.
     */
    List<OfflineQueueEntry> getOfflineQueueEntries(OfflineQueueEntry.OfflineRequestState stateFilter,
                                                   OfflineRequest.OfflineRequestType typeFilter,
                                                   String userReference)  throws ChipDnaMobileException {
        Cursor result = db.query(Table.OFFLINE_QUEUE,
                new String[]{
                        OfflineQueueColumn.ID,
                        OfflineQueueColumn.DATE_AND_TIME,
                        OfflineQueueColumn.LAST_RETRY,
                        OfflineQueueColumn.SERVER_URL,
                        OfflineQueueColumn.SERVER_TIMEOUT,
                        OfflineQueueColumn.REQUEST_XML,
                        OfflineQueueColumn.STATE,
                        OfflineQueueColumn.ERRORS,
                        OfflineQueueColumn.TYPE,
                        OfflineQueueColumn.REGISTER_ID,
                        OfflineQueueColumn.USER_REFERENCE
                },
                String.format("%s=? AND %s=? AND %s=?", OfflineQueueColumn.STATE, OfflineQueueColumn.TYPE, OfflineQueueColumn.USER_REFERENCE),
                new String[]{String.valueOf(stateFilter),
                        String.valueOf(typeFilter),
                        userReference},
                null,
                null,
                String.format("%s Collate NOCASE", OfflineQueueColumn.DATE_AND_TIME));

        if (result == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }

        try {
            List<OfflineQueueEntry> offlineQueueEntries = new ArrayList<>();
            if (result.moveToFirst()) {
                do {
                    try {
                        OfflineQueueEntry entry = new OfflineQueueEntry();
                        entry.setIdentifier(result.getLong(result.getColumnIndex(OfflineQueueColumn.ID)));
                        entry.setDateTime(result.getString(result.getColumnIndex(OfflineQueueColumn.DATE_AND_TIME)));
                        entry.setLastAttemptDateTime(result.getString(result.getColumnIndex(OfflineQueueColumn.LAST_RETRY)));
                        entry.setServerUrl(result.getString(result.getColumnIndex(OfflineQueueColumn.SERVER_URL)));
                        entry.setTimeout(result.getInt(result.getColumnIndex(OfflineQueueColumn.SERVER_TIMEOUT)));
                        entry.setRequestXml(result.getString(result.getColumnIndex(OfflineQueueColumn.REQUEST_XML)));

                        String stateString = result.getString(result.getColumnIndex(OfflineQueueColumn.STATE));
                        OfflineQueueEntry.OfflineRequestState state = Enum.valueOf(OfflineQueueEntry.OfflineRequestState.class, stateString);
                        entry.setState(state);

                        entry.setErrorCodesFromString(result.getString(result.getColumnIndex(OfflineQueueColumn.ERRORS)));

                        String typeString = result.getString(result.getColumnIndex(OfflineQueueColumn.TYPE));
                        OfflineRequest.OfflineRequestType type = Enum.valueOf(OfflineRequest.OfflineRequestType.class, typeString);
                        entry.setType(type);

                        String regIdAsString = result.getString(result.getColumnIndex(OfflineQueueColumn.REGISTER_ID));
                        if(regIdAsString != null && regIdAsString.trim().length() > 0) {
                            entry.setRegisterId(result.getLong(result.getColumnIndex(OfflineQueueColumn.REGISTER_ID)));
                        }

                        entry.setUserRef(result.getString(result.getColumnIndex(OfflineQueueColumn.USER_REFERENCE)));

                        offlineQueueEntries.add(entry);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } while (result.moveToNext());
            }

            return offlineQueueEntries;
        } finally {
            result.close();
        }
    }

    /**
     * Inserts a transaction reference row inside its own transaction. The open check throws
     * FailedToWrite when the shared connection is closed. A duplicate transaction_guid makes
     * insert return -1, also giving FailedToWrite, and an SQLException is mapped the same way.
     */
    SmartPosTransactionRefEntry addSmartPosTransactionRef(SmartPosTransactionRefEntry transactionRefEntry) throws ChipDnaMobileException {
        if (db != null && db.isOpen()) {
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put(SmartPosTransactionRefsColumn.TRANSACTION_GUID, transactionRefEntry.getTransactionGuid());
                values.put(SmartPosTransactionRefsColumn.USER_REFERENCE, transactionRefEntry.getUserReference());
                values.put(SmartPosTransactionRefsColumn.CARDEASE_REFERENCE, transactionRefEntry.getCardeaseReference());
                values.put(SmartPosTransactionRefsColumn.DEVICE_SERIAL_NUMBER, transactionRefEntry.getDeviceSerialNumber());

                long result = db.insert(Table.SMART_POS_TRANSACTION_REFS, null, values);
                if (result == -1) {
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
                }
                db.setTransactionSuccessful();
                return transactionRefEntry;
            } catch (SQLException e) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
            } finally {
                db.endTransaction();
            }
        } else {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
        }
    }

    /**
     * The argument is matched against the CARDEASE_REFERENCE column, not the GUID; the first row
     * found is returned, or null.
     */
    SmartPosTransactionRefEntry getSmartPosCEXReference(String transactionGuid) throws ChipDnaMobileException {
        Cursor result = db.query(
                Table.SMART_POS_TRANSACTION_REFS,
                new String[]{
                        SmartPosTransactionRefsColumn.TRANSACTION_GUID,
                        SmartPosTransactionRefsColumn.USER_REFERENCE,
                        SmartPosTransactionRefsColumn.CARDEASE_REFERENCE,
                        SmartPosTransactionRefsColumn.DEVICE_SERIAL_NUMBER
                },
                String.format("%s=?", SmartPosTransactionRefsColumn.CARDEASE_REFERENCE),
                new String[]{String.valueOf(transactionGuid)},
                null,
                null,
                null);

        if (result == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }

        try {
            SmartPosTransactionRefEntry entry = null;
            if (result.moveToFirst()) {
                entry = new SmartPosTransactionRefEntry(
                        result.getString(result.getColumnIndex(SmartPosTransactionRefsColumn.TRANSACTION_GUID)),
                        result.getString(result.getColumnIndex(SmartPosTransactionRefsColumn.USER_REFERENCE)),
                        result.getString(result.getColumnIndex(SmartPosTransactionRefsColumn.CARDEASE_REFERENCE)),
                        result.getString(result.getColumnIndex(SmartPosTransactionRefsColumn.DEVICE_SERIAL_NUMBER))
                );
            }
            return entry;
        } finally {
            result.close();
        }
    }

    /**
     * Finds a row by transaction_guid. Try-with-resources closes the cursor on every path and
     * accepts a null cursor, which is why the null check can sit inside it.
     */
    SmartPosTransactionRefEntry getSmartPosTransactionId(String transactionId) throws ChipDnaMobileException {
        Cursor result = db.query(Table.SMART_POS_TRANSACTION_REFS, new String[]{
                        SmartPosTransactionRefsColumn.TRANSACTION_GUID,
                        SmartPosTransactionRefsColumn.USER_REFERENCE,
                        SmartPosTransactionRefsColumn.CARDEASE_REFERENCE,
                        SmartPosTransactionRefsColumn.DEVICE_SERIAL_NUMBER},
                String.format("%s=?", SmartPosTransactionRefsColumn.TRANSACTION_GUID),
                new String[]{String.valueOf(transactionId)},
                null,
                null,
                null);

        try (Cursor cursor = result) {
            if (result == null) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
            }
            SmartPosTransactionRefEntry entry = null;
            if (result.moveToFirst()) {
                entry = new SmartPosTransactionRefEntry(
                        result.getString(result.getColumnIndex(SmartPosTransactionRefsColumn.TRANSACTION_GUID)),
                        result.getString(result.getColumnIndex(SmartPosTransactionRefsColumn.USER_REFERENCE)),
                        result.getString(result.getColumnIndex(SmartPosTransactionRefsColumn.CARDEASE_REFERENCE)),
                        result.getString(result.getColumnIndex(SmartPosTransactionRefsColumn.DEVICE_SERIAL_NUMBER))
                );
            }
            return entry;
        }
    }

    /**
     * Returns every row with the given user reference, or an empty list when none match.
     * String.valueOf turns a null reference into the text null, which is then searched for
     * literally.
     */
    List<SmartPosTransactionRefEntry> getSmartPosTransactionGuid(String userReference) throws ChipDnaMobileException {
        Cursor result = db.query(
                Table.SMART_POS_TRANSACTION_REFS,
                new String[]{
                        SmartPosTransactionRefsColumn.TRANSACTION_GUID,
                        SmartPosTransactionRefsColumn.USER_REFERENCE,
                        SmartPosTransactionRefsColumn.CARDEASE_REFERENCE,
                        SmartPosTransactionRefsColumn.DEVICE_SERIAL_NUMBER
                },
                String.format("%s=?", SmartPosTransactionRefsColumn.USER_REFERENCE),
                new String[]{String.valueOf(userReference)},
                null,
                null,
                null);

        if (result == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }

        try {
            List<SmartPosTransactionRefEntry> records = new ArrayList<>();
            if (result.moveToFirst()) {
                do {
                    SmartPosTransactionRefEntry entry = new SmartPosTransactionRefEntry(
                            result.getString(result.getColumnIndex(SmartPosTransactionRefsColumn.TRANSACTION_GUID)),
                            result.getString(result.getColumnIndex(SmartPosTransactionRefsColumn.USER_REFERENCE)),
                            result.getString(result.getColumnIndex(SmartPosTransactionRefsColumn.CARDEASE_REFERENCE)),
                            result.getString(result.getColumnIndex(SmartPosTransactionRefsColumn.DEVICE_SERIAL_NUMBER))
                    );
                    records.add(entry);
                } while (result.moveToNext());
            }
            return records;
        } finally {
            result.close();
        }
    }


    /**
     * Inserts a register row and stores or links its offline request in one transaction, so either
     * both are saved or neither. Transaction details and completion data are Java-serialized, then
     * base64-encoded to fit TEXT columns. An offline request with an identifier above 0 already
     * has a queue row and only gets its state and register_id updated. Otherwise
     * addOfflineQueueEntry inserts it in a nested transaction, and the stored copy replaces the
     * one on the entry.
     */
    TransactionRegisterEntry addTransactionRegisterEntry(TransactionRegisterEntry transactionRegisterEntry)  throws ChipDnaMobileException {
        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(TransactionRegisterColumn.USER_REFERENCE, transactionRegisterEntry.getUserRef());
            values.put(TransactionRegisterColumn.AMOUNT, transactionRegisterEntry.getAmount());
            values.put(TransactionRegisterColumn.GRATUITY, transactionRegisterEntry.getGratuity());
            values.put(TransactionRegisterColumn.ENVIRONMENT, transactionRegisterEntry.getEnvironment());
            values.put(TransactionRegisterColumn.CURRENCY, createStringFromCurrency(transactionRegisterEntry.getCurrency()));
            values.put(TransactionRegisterColumn.STATE, String.valueOf(transactionRegisterEntry.getTransactionState()));
            values.put(TransactionRegisterColumn.TRANSACTION_TYPE, String.valueOf(transactionRegisterEntry.getTransactionType()));

            //serialise and base64 encode objects to allow storage
            values.put(TransactionRegisterColumn.TRANSACTION_DETAILS, Base64.encodeBytes(serializeObject(transactionRegisterEntry.getTransactionDetails())));
            values.put(TransactionRegisterColumn.COMPLETION_DATA, Base64.encodeBytes(serializeObject(transactionRegisterEntry.getCompletionDetails())));

            values.put(TransactionRegisterColumn.RESULT, String.valueOf(transactionRegisterEntry.getTransactionResult()));
            // searchForTransactionRegistryEntry reads this Boolean back as true only when the
            // stored text is 1.
            values.put(TransactionRegisterColumn.CLOSE_REQUIRED, (Boolean) transactionRegisterEntry.isPostCommitCloseRequired());

            values.put(TransactionRegisterColumn.TERMINAL_ID, transactionRegisterEntry.getTerminalId());
            values.put(TransactionRegisterColumn.TRANSACTION_KEY, transactionRegisterEntry.getTransactionKey());
            values.put(TransactionRegisterColumn.LINKED_REFUNDS, transactionRegisterEntry.getLinkedRefundsAsString());

            values.put(TransactionRegisterColumn.DATE_TIME, transactionRegisterEntry.getDateTime());

            // Completion state and its time are written only together, and only when a state is
            // set.
            if (transactionRegisterEntry.getCompletionState() != null) {
                values.put(TransactionRegisterColumn.COMPLETION_STATE, String.valueOf(transactionRegisterEntry.getCompletionState()));
                values.put(TransactionRegisterColumn.COMPLETION_STATE_DATE_TIME, transactionRegisterEntry.getCompletionStateDateTime());
            }

            // Save the transaction register record to database
            long registerEntryId = db.insert(Table.TRANSACTION_REGISTER, null, values);
            if (registerEntryId == -1) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
            }

            // Save or Update offline request
            OfflineQueueEntry offlineRequest = transactionRegisterEntry.getOfflineRequest();
            if (offlineRequest != null) {
                // The new register id is set on the request before it is written, so the queue row
                // links back to this register row.
                offlineRequest.setRegisterId(registerEntryId);
                if (offlineRequest.getIdentifier() > 0) {
                    // Offline request already stored - update its state and register ID
                    ContentValues offlineEntryValues = new ContentValues();
                    offlineEntryValues.put(OfflineQueueColumn.STATE, offlineRequest.getState().toString());
                    offlineEntryValues.put(OfflineQueueColumn.REGISTER_ID, offlineRequest.getRegisterId());

                    long result = db.update(Table.OFFLINE_QUEUE,
                            offlineEntryValues,
                            OfflineQueueColumn.ID + "=?",
                            new String[]{offlineRequest.getIdentifier() + ""});

                    if (result == -1) {
                        throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
                    }

                } else {

                    OfflineQueueEntry dbEntry = addOfflineQueueEntry(offlineRequest);
                    transactionRegisterEntry.setOfflineRequest(dbEntry);
                }
            }

            db.setTransactionSuccessful();
            return transactionRegisterEntry;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rewrites the register row with the entry's identifier and then saves its offline request. A
     * null user reference or date time keeps the stored value, null completion data or linked
     * refunds clear their columns, and a null completion state leaves the stored state and time
     * untouched. A throw before the end leaves the whole transaction uncommitted, nested queue
     * writes included.
     */
    TransactionRegisterEntry updateTransactionRegistryEntry(TransactionRegisterEntry transactionRegisterEntry)  throws ChipDnaMobileException {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            if (transactionRegisterEntry.getUserRef() != null) {
                values.put(TransactionRegisterColumn.USER_REFERENCE, transactionRegisterEntry.getUserRef());
            }
            values.put(TransactionRegisterColumn.AMOUNT, transactionRegisterEntry.getAmount());
            values.put(TransactionRegisterColumn.GRATUITY, transactionRegisterEntry.getGratuity());
            values.put(TransactionRegisterColumn.ENVIRONMENT, transactionRegisterEntry.getEnvironment());
            values.put(TransactionRegisterColumn.CURRENCY, createStringFromCurrency(transactionRegisterEntry.getCurrency()));
            values.put(TransactionRegisterColumn.STATE, String.valueOf(transactionRegisterEntry.getTransactionState()));
            values.put(TransactionRegisterColumn.TRANSACTION_TYPE, String.valueOf(transactionRegisterEntry.getTransactionType()));
            values.put(TransactionRegisterColumn.TRANSACTION_DETAILS, Base64.encodeBytes(serializeObject(transactionRegisterEntry.getTransactionDetails())));

            if (transactionRegisterEntry.getDateTime() != null) {
                values.put(TransactionRegisterColumn.DATE_TIME, transactionRegisterEntry.getDateTime());
            }

            if (transactionRegisterEntry.getCompletionDetails() != null) {
                values.put(TransactionRegisterColumn.COMPLETION_DATA, Base64.encodeBytes(serializeObject(transactionRegisterEntry.getCompletionDetails())));
            } else {
                values.putNull(TransactionRegisterColumn.COMPLETION_DATA);
            }

            values.put(TransactionRegisterColumn.RESULT, String.valueOf(transactionRegisterEntry.getTransactionResult()));
            values.put(TransactionRegisterColumn.CLOSE_REQUIRED, (Boolean) transactionRegisterEntry.isPostCommitCloseRequired());

            values.put(TransactionRegisterColumn.TERMINAL_ID, transactionRegisterEntry.getTerminalId());
            values.put(TransactionRegisterColumn.TRANSACTION_KEY, transactionRegisterEntry.getTransactionKey());
            if (transactionRegisterEntry.getLinkedRefundsAsString() != null) {
                values.put(TransactionRegisterColumn.LINKED_REFUNDS, transactionRegisterEntry.getLinkedRefundsAsString());
            } else {
                values.putNull(TransactionRegisterColumn.LINKED_REFUNDS);
            }

            if (transactionRegisterEntry.getCompletionState() != null) {
                values.put(TransactionRegisterColumn.COMPLETION_STATE, String.valueOf(transactionRegisterEntry.getCompletionState()));
                values.put(TransactionRegisterColumn.COMPLETION_STATE_DATE_TIME, transactionRegisterEntry.getCompletionStateDateTime());
            }

            // Save the transaction register record to database
            long result = db.update(Table.TRANSACTION_REGISTER,
                    values,
                    TransactionRegisterColumn.ID+ "=?",
                    new String[]{transactionRegisterEntry.getIdentifier() + ""});

            if (result == -1) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
            }

            // Save or Update offline request
            OfflineQueueEntry offlineRequest = transactionRegisterEntry.getOfflineRequest();
            if (offlineRequest != null ) {
                // The request is tied to this register row before it is updated or inserted.
                offlineRequest.setRegisterId(transactionRegisterEntry.getIdentifier());

                if (offlineRequest.getIdentifier() > 0) {
                    offlineRequest = updateOfflineQueueEntry(offlineRequest);
                } else {
                    offlineRequest = addOfflineQueueEntry(offlineRequest);
                }
                transactionRegisterEntry.setOfflineRequest(offlineRequest);
            }

            db.setTransactionSuccessful();
            return transactionRegisterEntry;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Newest register entry for the user reference, by case-insensitive date_time descending,
     * whose result is not Declined; a NULL result also fails the != test and is excluded.
     */
    TransactionRegisterEntry getNonDeclinedTransactionRegisterEntryWithUserReference(String userReference) throws ChipDnaMobileException {
        Cursor result = db.query(Table.TRANSACTION_REGISTER,
                new String[] {
                        TransactionRegisterColumn.ID,
                        TransactionRegisterColumn.USER_REFERENCE,
                        TransactionRegisterColumn.AMOUNT,
                        TransactionRegisterColumn.GRATUITY,
                        TransactionRegisterColumn.ENVIRONMENT,
                        TransactionRegisterColumn.CURRENCY,
                        TransactionRegisterColumn.STATE,
                        TransactionRegisterColumn.TRANSACTION_TYPE,
                        TransactionRegisterColumn.TRANSACTION_DETAILS,
                        TransactionRegisterColumn.COMPLETION_DATA,
                        TransactionRegisterColumn.RESULT,
                        TransactionRegisterColumn.CLOSE_REQUIRED,
                        TransactionRegisterColumn.TERMINAL_ID,
                        TransactionRegisterColumn.TRANSACTION_KEY,
                        TransactionRegisterColumn.LINKED_REFUNDS,
                        TransactionRegisterColumn.DATE_TIME,
                        TransactionRegisterColumn.COMPLETION_STATE,
                        TransactionRegisterColumn.COMPLETION_STATE_DATE_TIME
                },
                String.format("%s=? AND %s != ?", TransactionRegisterColumn.USER_REFERENCE, TransactionRegisterColumn.RESULT),
                new String[]{userReference,
                        TransactionRegisterEntry.TransactionResult.Declined.name()},
                null,
                null,
                String.format("%s Collate NOCASE DESC", TransactionRegisterColumn.DATE_TIME));

        return searchForTransactionRegistryEntry(result);
    }

    /**
     * Newest register entry for the user reference, whatever its result.
     */
    TransactionRegisterEntry getTransactionRegisterEntryByUserReference(String userReference) throws ChipDnaMobileException {
        Cursor result = db.query(Table.TRANSACTION_REGISTER,
                new String[] {
                        TransactionRegisterColumn.ID,
                        TransactionRegisterColumn.USER_REFERENCE,
                        TransactionRegisterColumn.AMOUNT,
                        TransactionRegisterColumn.GRATUITY,
                        TransactionRegisterColumn.ENVIRONMENT,
                        TransactionRegisterColumn.CURRENCY,
                        TransactionRegisterColumn.STATE,
                        TransactionRegisterColumn.TRANSACTION_TYPE,
                        TransactionRegisterColumn.TRANSACTION_DETAILS,
                        TransactionRegisterColumn.COMPLETION_DATA,
                        TransactionRegisterColumn.RESULT,
                        TransactionRegisterColumn.CLOSE_REQUIRED,
                        TransactionRegisterColumn.TERMINAL_ID,
                        TransactionRegisterColumn.TRANSACTION_KEY,
                        TransactionRegisterColumn.LINKED_REFUNDS,
                        TransactionRegisterColumn.DATE_TIME,
                        TransactionRegisterColumn.COMPLETION_STATE,
                        TransactionRegisterColumn.COMPLETION_STATE_DATE_TIME
                },
                String.format("%s=?", TransactionRegisterColumn.USER_REFERENCE),
                new String[]{userReference},
                null,
                null,
                String.format("%s Collate NOCASE DESC", TransactionRegisterColumn.DATE_TIME));

        return searchForTransactionRegistryEntry(result);
    }


    /**
     * Turns the first cursor row into a TransactionRegisterEntry, returning null when the cursor
     * is empty and closing it on every path. Empty or NULL text columns leave the entry's
     * defaults. Serialized objects are base64-decoded and then deserialized: an invalid base64
     * string gives FailedToRead, and one that cannot be deserialized leaves the field null. The
     * linked queue entry is loaded with a second query.
     */
    private TransactionRegisterEntry searchForTransactionRegistryEntry(Cursor result) throws ChipDnaMobileException {

        if (result == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }

        try {
            TransactionRegisterEntry registerEntry = null;

            if (result.moveToFirst()) {
                registerEntry = new TransactionRegisterEntry();
                registerEntry.setIdentifier(result.getLong(result.getColumnIndex(TransactionRegisterColumn.ID)));
                registerEntry.setUserRef(result.getString(result.getColumnIndex(TransactionRegisterColumn.USER_REFERENCE)));
                registerEntry.setAmount(result.getString(result.getColumnIndex(TransactionRegisterColumn.AMOUNT)));
                registerEntry.setGratuity(result.getString(result.getColumnIndex(TransactionRegisterColumn.GRATUITY)));
                registerEntry.setEnvironment(result.getString(result.getColumnIndex(TransactionRegisterColumn.ENVIRONMENT)));
                registerEntry.setTerminalId(result.getString(result.getColumnIndex(TransactionRegisterColumn.TERMINAL_ID)));
                registerEntry.setTransactionKey(result.getString(result.getColumnIndex(TransactionRegisterColumn.TRANSACTION_KEY)));
                registerEntry.setLinkedRefundsFromString(result.getString(result.getColumnIndex(TransactionRegisterColumn.LINKED_REFUNDS)));
                registerEntry.setDateTime(result.getString(result.getColumnIndex(TransactionRegisterColumn.DATE_TIME)));

                String currencyString = result.getString(result.getColumnIndex(TransactionRegisterColumn.CURRENCY));
                if (currencyString != null && currencyString.length() > 0) {
                    registerEntry.setCurrency(createCurrencyFromString(currencyString));
                }

                String stateString = result.getString(result.getColumnIndex(TransactionRegisterColumn.STATE));
                if (stateString != null && stateString.length() > 0) {
                    TransactionRegisterEntry.TransactionState transactionState = Enum.valueOf(TransactionRegisterEntry.TransactionState.class, stateString);
                    registerEntry.setTransactionState(transactionState);
                }

                String typeString = result.getString(result.getColumnIndex(TransactionRegisterColumn.TRANSACTION_TYPE));
                if (typeString != null && typeString.length() > 0) {
                    TransactionRegisterEntry.TransactionType transactionType = Enum.valueOf(TransactionRegisterEntry.TransactionType.class, typeString);
                    registerEntry.setTransactionType(transactionType);
                }

                String base64TransactionDetails = result.getString(result.getColumnIndex(TransactionRegisterColumn.TRANSACTION_DETAILS));
                if (base64TransactionDetails != null && base64TransactionDetails.length() > 0) {
                    Object transactionDetails;
                    try {
                        transactionDetails = deserializeObject(Base64.decode(base64TransactionDetails));
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
                    }
                    registerEntry.setTransactionDetails((TransactionDetails) transactionDetails);
                }

                String base64CompletionDetails = result.getString(result.getColumnIndex(TransactionRegisterColumn.COMPLETION_DATA));
                if (base64CompletionDetails != null && base64CompletionDetails.length() > 0) {
                    Object completionDetails;
                    try {
                        completionDetails = deserializeObject(Base64.decode(base64CompletionDetails));
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
                    }
                    registerEntry.setCompletionDetails((CompletionDetails) completionDetails);
                }

                String resultString = result.getString(result.getColumnIndex(TransactionRegisterColumn.RESULT));
                if (resultString != null && resultString.length() > 0) {
                    TransactionRegisterEntry.TransactionResult transactionResult = Enum.valueOf(TransactionRegisterEntry.TransactionResult.class, resultString);
                    registerEntry.setTransactionResult(transactionResult);
                }

                String closeRequiredString = result.getString(result.getColumnIndex(TransactionRegisterColumn.CLOSE_REQUIRED));
                if (closeRequiredString != null && closeRequiredString.length() > 0) {
                    // Only the text 1 counts as true, matching how the Boolean was stored.
                    registerEntry.setPostCommitCloseRequired(closeRequiredString.equals("1"));
                }
                String completionStateString = result.getString(result.getColumnIndex(TransactionRegisterColumn.COMPLETION_STATE));
                if (completionStateString != null && completionStateString.length() > 0 ) {
                    // The completion time is read only when a completion state exists, mirroring
                    // the write side.
                    registerEntry.setCompletionState(Enum.valueOf(TransactionRegisterEntry.CompletionState.class, completionStateString));
                    registerEntry.setCompletionStateDateTime(result.getString(result.getColumnIndex(TransactionRegisterColumn.COMPLETION_STATE_DATE_TIME)));
                }

                registerEntry.setOfflineRequest(getOfflineQueueEntryForRegisterEntry(registerEntry.getIdentifier()));
            }

            return registerEntry;
        } finally {
            result.close();
        }

    }

    long getPendingTransactionRequestsTotalAmount()  throws ChipDnaMobileException {
        return getTransactionRequestsTotalAmount(OfflineQueueEntry.OfflineRequestState.Pending);
    }

    /**
     * Sums amount plus gratuity over register rows joined to queue rows in the given state. The
     * join is on user reference, not register_id, so a register row matching several queue rows is
     * counted once per match. RecoveryVoid and DeviceEvent requests and Declined results are left
     * out. Example: rows 1250+150 and 500+0 give 1900. A NULL or non-numeric amount or gratuity
     * makes Long.parseLong throw NumberFormatException.
     */
    long getTransactionRequestsTotalAmount(OfflineQueueEntry.OfflineRequestState offlineRequestState)  throws ChipDnaMobileException {
        final String QUERY_SELECT_PENDING_REQUESTS_AMOUNTS = String.format(
                "SELECT reg_tab.%1$s, reg_tab.%2$s FROM %3$s AS reg_tab INNER JOIN %4$s oq_tab ON reg_tab.%5$s=oq_tab.%6$s WHERE oq_tab.%7$s=? AND oq_tab.%8$s!=? AND oq_tab.%8$s!=? AND reg_tab.%9$s!=?;",
                TransactionRegisterColumn.AMOUNT,
                TransactionRegisterColumn.GRATUITY,
                Table.TRANSACTION_REGISTER,
                Table.OFFLINE_QUEUE,
                TransactionRegisterColumn.USER_REFERENCE,
                OfflineQueueColumn.USER_REFERENCE,
                OfflineQueueColumn.STATE,
                OfflineQueueColumn.TYPE,
                TransactionRegisterColumn.RESULT);

        Cursor result = db.rawQuery(QUERY_SELECT_PENDING_REQUESTS_AMOUNTS, new String[]{
                offlineRequestState.name(),
                OfflineRequest.OfflineRequestType.RecoveryVoid.name(),
                OfflineRequest.OfflineRequestType.DeviceEvent.name(),
                TransactionResultEnum.Declined.name() });

        if (result == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }

        try {
            long totalAmountMinor = 0;
            if (result.moveToFirst()) {
                do {
                    String amount = result.getString(result.getColumnIndex(TransactionRegisterColumn.AMOUNT));
                    String gratuity = result.getString(result.getColumnIndex(TransactionRegisterColumn.GRATUITY));
                    totalAmountMinor += Long.parseLong(amount) + Long.parseLong(gratuity);
                } while (result.moveToNext());
            }

            return totalAmountMinor;
        } finally {
            result.close();
        }
    }

    long getPendingOfflineRequestsCount()  throws ChipDnaMobileException {
        return getOfflineRequestsCount(OfflineQueueEntry.OfflineRequestState.Pending);
    }

    /**
     * Counts queue entries in a state, excluding RecoveryVoid and DeviceEvent; the table and
     * column names are written literally here and must stay in step with the constants.
     */
    long getOfflineRequestsCount(OfflineQueueEntry.OfflineRequestState offlineRequestState)  throws ChipDnaMobileException {
        long count = DatabaseUtils.longForQuery(
                db,
                "SELECT count(*) FROM offline_queue WHERE state=? AND type!=? AND type!=?;",
                new String[]{
                        String.valueOf(offlineRequestState),
                        String.valueOf(OfflineRequest.OfflineRequestType.RecoveryVoid),
                        String.valueOf(OfflineRequest.OfflineRequestType.DeviceEvent)});

        if (count == -1) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }

        return count;
    }

    /**
     * date_time of the oldest Pending queue entry, excluding RecoveryVoid and DeviceEvent, by
     * case-insensitive text order, or null when there is none.
     */
    String getDateAndTimeOfOldestPendingStoredRequest() throws ChipDnaMobileException {

        Cursor cursor = db.rawQuery("SELECT date_time FROM offline_queue WHERE state=? AND type!=? AND type!=? ORDER BY date_time Collate NOCASE",
                new String[]{
                        String.valueOf(OfflineQueueEntry.OfflineRequestState.Pending),
                        String.valueOf(OfflineRequest.OfflineRequestType.RecoveryVoid),
                        String.valueOf(OfflineRequest.OfflineRequestType.DeviceEvent)
                });

        if (cursor == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }
        String oldestPendingRequestDateAndTime = null;
        try {
            if (cursor.moveToFirst()) {
                oldestPendingRequestDateAndTime = cursor.getString(cursor.getColumnIndex(OfflineQueueColumn.DATE_AND_TIME));
            }
        } finally {
            cursor.close();
        }

        return oldestPendingRequestDateAndTime;
    }

    /**
     * Counts joined register and queue rows per combined type. A Sale register row counts as Sale
     * for DeferredAuth or Offline requests, as SaleConf for Conf and as SaleVoid for Void. A
     * Refund row counts as Refund for DeferredAuth or Refund requests, as RefundConf for Conf and
     * as RefundVoid for Void. Other combinations are ignored. All six keys are always present,
     * zero when nothing matched. The join and the exclusions are as in
     * getTransactionRequestsTotalAmount.
     */
    HashMap<OfflineRequest.CEMOfflineRequestType, Long> getOfflineTransactionTotalVolumes(OfflineQueueEntry.OfflineRequestState offlineRequestState) throws ChipDnaMobileException {

        final String QUERY_SELECT_PENDING_REQUESTS_VOLUMES = String.format(
                "SELECT reg_tab.%1$s, oq_tab.%2$s FROM %3$s AS reg_tab INNER JOIN %4$s oq_tab ON reg_tab.%5$s=oq_tab.%6$s WHERE oq_tab.%7$s=? AND oq_tab.%8$s!=? AND oq_tab.%8$s!=? AND reg_tab.%9$s!=?;",
                TransactionRegisterColumn.TRANSACTION_TYPE,
                OfflineQueueColumn.TYPE,
                Table.TRANSACTION_REGISTER,
                Table.OFFLINE_QUEUE,
                TransactionRegisterColumn.USER_REFERENCE,
                OfflineQueueColumn.USER_REFERENCE,
                OfflineQueueColumn.STATE,
                OfflineQueueColumn.TYPE,
                TransactionRegisterColumn.RESULT);

        Cursor result = db.rawQuery(QUERY_SELECT_PENDING_REQUESTS_VOLUMES, new String[]{
                String.valueOf(offlineRequestState),
                OfflineRequest.OfflineRequestType.RecoveryVoid.name(),
                OfflineRequest.OfflineRequestType.DeviceEvent.name(),
                TransactionResultEnum.Declined.name() });

        if (result == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }

        try {

            HashMap<OfflineRequest.CEMOfflineRequestType, Long> offlineTransactionTotalVolumes = new HashMap<>();

            long saleCount = 0;
            long saleConfCount = 0;
            long saleVoidCount = 0;
            long refundCount = 0;
            long refundConfCount = 0;
            long refundVoidCount = 0;

            if (result.moveToFirst()) {
                do {
                    String transactionTypeString = result.getString(result.getColumnIndex(TransactionRegisterColumn.TRANSACTION_TYPE));
                    // An unknown or NULL type string makes Enum.valueOf throw, which leaves the
                    // method.
                    TransactionRegisterEntry.TransactionType transactionType = Enum.valueOf(TransactionRegisterEntry.TransactionType.class, transactionTypeString);

                    String requestTypeString = result.getString(result.getColumnIndex(OfflineQueueColumn.TYPE));
                    OfflineRequest.OfflineRequestType offlineRequestType = Enum.valueOf(OfflineRequest.OfflineRequestType.class, requestTypeString);

                    if (transactionType == TransactionRegisterEntry.TransactionType.Sale) {
                        switch (offlineRequestType) {
                            case DeferredAuth:
                            case Offline:
                                ++saleCount;
                                break;
                            case Conf:
                                ++saleConfCount;
                                break;
                            case Void:
                                ++saleVoidCount;
                                break;
                            default:
                                break;
                        }
                    } else if (transactionType == TransactionRegisterEntry.TransactionType.Refund) {
                        switch (offlineRequestType) {
                            case DeferredAuth:
                            case Refund:
                                ++refundCount;
                                break;
                            case Conf:
                                ++refundConfCount;
                                break;
                            case Void:
                                ++refundVoidCount;
                                break;
                            default:
                                break;
                        }
                    }
                } while (result.moveToNext());
            }

            offlineTransactionTotalVolumes.put(OfflineRequest.CEMOfflineRequestType.Sale, saleCount);
            offlineTransactionTotalVolumes.put(OfflineRequest.CEMOfflineRequestType.SaleConf, saleConfCount);
            offlineTransactionTotalVolumes.put(OfflineRequest.CEMOfflineRequestType.SaleVoid, saleVoidCount);
            offlineTransactionTotalVolumes.put(OfflineRequest.CEMOfflineRequestType.Refund, refundCount);
            offlineTransactionTotalVolumes.put(OfflineRequest.CEMOfflineRequestType.RefundConf, refundConfCount);
            offlineTransactionTotalVolumes.put(OfflineRequest.CEMOfflineRequestType.RefundVoid, refundVoidCount);

            return offlineTransactionTotalVolumes;

        } finally {
            result.close();
        }
    }

    /**
     * Same classification as getOfflineTransactionTotalVolumes, but it adds amount plus gratuity
     * instead of counting. Example: a Sale row of 1000+100 with a Conf request adds 1100 to
     * SaleConf.
     */
    HashMap<OfflineRequest.CEMOfflineRequestType, Long> getOfflineTransactionTotalAmounts(OfflineQueueEntry.OfflineRequestState offlineRequestState) throws ChipDnaMobileException {

        final String QUERY_SELECT_PENDING_REQUESTS_AMOUNTS = String.format(
                "SELECT reg_tab.%1$s, reg_tab.%2$s, reg_tab.%3$s, oq_tab.%4$s FROM %5$s AS reg_tab INNER JOIN %6$s oq_tab ON reg_tab.%7$s=oq_tab.%8$s WHERE oq_tab.%9$s=? AND oq_tab.%10$s!=? AND oq_tab.%10$s!=? AND reg_tab.%11$s!=?;",
                TransactionRegisterColumn.AMOUNT,
                TransactionRegisterColumn.GRATUITY,
                TransactionRegisterColumn.TRANSACTION_TYPE,
                OfflineQueueColumn.TYPE,
                Table.TRANSACTION_REGISTER,
                Table.OFFLINE_QUEUE,
                TransactionRegisterColumn.USER_REFERENCE,
                OfflineQueueColumn.USER_REFERENCE,
                OfflineQueueColumn.STATE,
                OfflineQueueColumn.TYPE,
                TransactionRegisterColumn.RESULT);

        Cursor result = db.rawQuery(QUERY_SELECT_PENDING_REQUESTS_AMOUNTS, new String[]{
                String.valueOf(offlineRequestState),
                OfflineRequest.OfflineRequestType.RecoveryVoid.name(),
                OfflineRequest.OfflineRequestType.DeviceEvent.name(),
                TransactionResultEnum.Declined.name() });

        if (result == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }

        try {

            HashMap<OfflineRequest.CEMOfflineRequestType, Long> offlineTransactionTotalAmounts = new HashMap<>();

            long saleTotals = 0;
            long saleConfTotals = 0;
            long saleVoidTotals = 0;
            long refundTotals = 0;
            long refundConfTotals = 0;
            long refundVoidTotals = 0;

            if (result.moveToFirst()) {
                do {
                    String amount = result.getString(result.getColumnIndex(TransactionRegisterColumn.AMOUNT));
                    String gratuity = result.getString(result.getColumnIndex(TransactionRegisterColumn.GRATUITY));

                    String transactionTypeString = result.getString(result.getColumnIndex(TransactionRegisterColumn.TRANSACTION_TYPE));
                    TransactionRegisterEntry.TransactionType transactionType = Enum.valueOf(TransactionRegisterEntry.TransactionType.class, transactionTypeString);

                    String requestTypeString = result.getString(result.getColumnIndex(OfflineQueueColumn.TYPE));
                    OfflineRequest.OfflineRequestType offlineRequestType = Enum.valueOf(OfflineRequest.OfflineRequestType.class, requestTypeString);

                    if (transactionType == TransactionRegisterEntry.TransactionType.Sale) {
                        switch (offlineRequestType) {
                            case DeferredAuth:
                            case Offline:
                                saleTotals += Long.parseLong(amount) + Long.parseLong(gratuity);
                                break;
                            case Conf:
                                saleConfTotals += Long.parseLong(amount) + Long.parseLong(gratuity);
                                break;
                            case Void:
                                saleVoidTotals += Long.parseLong(amount) + Long.parseLong(gratuity);
                                break;
                            default:
                                break;
                        }
                    } else if (transactionType == TransactionRegisterEntry.TransactionType.Refund) {
                        switch (offlineRequestType) {
                            case DeferredAuth:
                            case Refund:
                                refundTotals += Long.parseLong(amount) + Long.parseLong(gratuity);
                                break;
                            case Conf:
                                refundConfTotals += Long.parseLong(amount) + Long.parseLong(gratuity);
                                break;
                            case Void:
                                refundVoidTotals += Long.parseLong(amount) + Long.parseLong(gratuity);
                                break;
                            default:
                                break;
                        }
                    }
                } while (result.moveToNext());
            }

            offlineTransactionTotalAmounts.put(OfflineRequest.CEMOfflineRequestType.Sale, saleTotals);
            offlineTransactionTotalAmounts.put(OfflineRequest.CEMOfflineRequestType.SaleConf, saleConfTotals);
            offlineTransactionTotalAmounts.put(OfflineRequest.CEMOfflineRequestType.SaleVoid, saleVoidTotals);
            offlineTransactionTotalAmounts.put(OfflineRequest.CEMOfflineRequestType.Refund, refundTotals);
            offlineTransactionTotalAmounts.put(OfflineRequest.CEMOfflineRequestType.RefundConf, refundConfTotals);
            offlineTransactionTotalAmounts.put(OfflineRequest.CEMOfflineRequestType.RefundVoid, refundVoidTotals);

            return offlineTransactionTotalAmounts;

        } finally {
            result.close();
        }
    }

    /**
     * Reads every legacy offline record for the oldVersion <= 15 migration. Timeout, auth type,
     * type, scope and state must all be present and valid, because they are parsed with parseInt
     * and Enum.valueOf; the earlier upgrade blocks fill auth_type and scope so old rows pass.
     * live_mode is true only for the text YES in any case.
     */
    private List<OfflineTransactionRecord> getAllOfflineTransactionRecords(SQLiteDatabase db) throws ChipDnaMobileException {

        Cursor result = db.query( Table.OFFLINE_TRANSACTION_RECORDS,
                new String[]{
                        OfflineTransactionRecordColumn.GUID,
                        OfflineTransactionRecordColumn.DATE_AND_TIME,
                        OfflineTransactionRecordColumn.LAST_RETRY_DATE_AND_TIME,
                        OfflineTransactionRecordColumn.SERVER_URL,
                        OfflineTransactionRecordColumn.SERVER_TIMEOUT,
                        OfflineTransactionRecordColumn.REQUEST_XML,
                        OfflineTransactionRecordColumn.AMOUNT,
                        OfflineTransactionRecordColumn.GRATUITY,
                        OfflineTransactionRecordColumn.REFERENCE,
                        OfflineTransactionRecordColumn.TYPE,
                        OfflineTransactionRecordColumn.AUTH_TYPE,
                        OfflineTransactionRecordColumn.ERROR_CODES,
                        OfflineTransactionRecordColumn.SCOPE,
                        OfflineTransactionRecordColumn.LINKED_CARDEASE_REF,
                        OfflineTransactionRecordColumn.STATE,
                        OfflineTransactionRecordColumn.LIVE_MODE},
                null,
                null,
                null,
                null,
                null);

        if (result == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }

        List<OfflineTransactionRecord> transactions = new ArrayList<>();
        if (result.moveToFirst()) {
            do {
                int guid = result.getInt(result.getColumnIndex(OfflineTransactionRecordColumn.GUID));

                String dateAndTime = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.DATE_AND_TIME));

                String lastRetryDateAndTime = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.LAST_RETRY_DATE_AND_TIME));

                String serverURL = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.SERVER_URL));
                String serverTimeoutString = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.SERVER_TIMEOUT));
                int serverTimeout = java.lang.Integer.parseInt(serverTimeoutString);
                String requestXML = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.REQUEST_XML));

                String amount = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.AMOUNT));
                String gratuity = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.GRATUITY));

                String reference =  result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.REFERENCE));
                String typeString = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.TYPE));
                OfflineTransactionRecord.AuthType authType = Enum.valueOf(OfflineTransactionRecord.AuthType.class, result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.AUTH_TYPE)));
                CCInternalOfflineRequestType type = Enum.valueOf(CCInternalOfflineRequestType.class, typeString);

                String errorCodeString = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.ERROR_CODES));

                String scopeString = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.SCOPE));
                OfflineTransactionRecord.Scope scopeValue = Enum.valueOf(OfflineTransactionRecord.Scope.class, scopeString);

                String cardEaseRef = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.LINKED_CARDEASE_REF));
                String stateString = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.STATE));
                OfflineRequest.CEMOfflineRequestState state = Enum.valueOf(OfflineRequest.CEMOfflineRequestState.class, stateString);
                String liveModeString = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.LIVE_MODE));

                OfflineTransactionRecord transaction = new OfflineTransactionRecord(dateAndTime, amount, gratuity, reference, serverURL, serverTimeout, type, state, requestXML, authType, scopeValue, cardEaseRef);
                transaction.setGuid(guid);
                transaction.setLastRetryDateAndTime(lastRetryDateAndTime);
                transaction.setErrorCodesfromString(errorCodeString);
                transaction.setLiveMode("YES".equalsIgnoreCase(liveModeString));
                transactions.add(transaction);

            } while (result.moveToNext());
        }

        result.close();
        return transactions;
    }

    /**
     * Reads every legacy device event for the same migration; each row's state and timeout must be
     * valid.
     */
    private List<OfflineRecord> getAllOfflineDeviceEvents(SQLiteDatabase db) throws ChipDnaMobileException {

        Cursor result = db.query( Table.DEVICE_EVENTS_RECORDS,
                new String[]{
                        OfflineTransactionRecordColumn.GUID,
                        OfflineTransactionRecordColumn.DATE_AND_TIME,
                        OfflineTransactionRecordColumn.LAST_RETRY_DATE_AND_TIME,
                        OfflineTransactionRecordColumn.SERVER_URL,
                        OfflineTransactionRecordColumn.SERVER_TIMEOUT,
                        OfflineTransactionRecordColumn.REQUEST_XML,
                        OfflineTransactionRecordColumn.ERROR_CODES,
                        OfflineTransactionRecordColumn.STATE},
                null,
                null,
                null,
                null,
                null);

        if (result == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }

        List<OfflineRecord> records = new ArrayList<>();
        if (result.moveToFirst()) {
            do {
                int guid = result.getInt(result.getColumnIndex(OfflineTransactionRecordColumn.GUID));

                String dateAndTime = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.DATE_AND_TIME));

                String lastRetryDateAndTime = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.LAST_RETRY_DATE_AND_TIME));

                String serverURL = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.SERVER_URL));
                String serverTimeoutString = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.SERVER_TIMEOUT));
                int serverTimeout = java.lang.Integer.parseInt(serverTimeoutString);
                String requestXML = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.REQUEST_XML));

                String errorCodeString = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.ERROR_CODES));

                String stateString = result.getString(result.getColumnIndex(OfflineTransactionRecordColumn.STATE));
                OfflineRequest.CEMOfflineRequestState state = Enum.valueOf(OfflineRequest.CEMOfflineRequestState.class, stateString);

                OfflineRecord record = new OfflineRecord(requestXML, dateAndTime, serverURL, serverTimeout, state);
                record.setGuid(guid);
                record.setLastRetryDateAndTime(lastRetryDateAndTime);
                record.setErrorCodesfromString(errorCodeString);
                records.add(record);
            } while (result.moveToNext());
        }

        result.close();
        return records;
    }

    /**
     * Inserts the firmware record for a device inside its own transaction. A second insert for the
     * same device_id violates the primary key and throws FailedToWrite, so existing rows go
     * through updateFirmwareUpdateRequestEntry.
     */
    FirmwareUpdateRequest addFirmwareUpdateRequestEntry(FirmwareUpdateRequest firmwareUpdateRequest)  throws ChipDnaMobileException {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(FirmwareUpdatePropertiesColumn.DEVICE_ID, firmwareUpdateRequest.getDeviceID());
            values.put(FirmwareUpdatePropertiesColumn.UPDATE_AVAILABLE_DATE, firmwareUpdateRequest.getUpdateAvailableDate());
            values.put(FirmwareUpdatePropertiesColumn.UPDATE_REQUIRED, firmwareUpdateRequest.getUpdateRequired() ? "true" : "false");
            values.put(FirmwareUpdatePropertiesColumn.UPDATE_INCOMPLETE, firmwareUpdateRequest.getUpdateIncomplete() ? "true" : "false");
            values.put(FirmwareUpdatePropertiesColumn.UPDATE_COMPLETE, firmwareUpdateRequest.getUpdateComplete() ? "true" : "false");
            values.put(FirmwareUpdatePropertiesColumn.LAST_ATTEMPTED_UPDATE_TIME, firmwareUpdateRequest.getLastAttemptedDateTime());
            values.put(FirmwareUpdatePropertiesColumn.LAST_SUCCESSFUL_UPDATE_TIME, firmwareUpdateRequest.getLastSuccessfulDateTime());
            values.put(FirmwareUpdatePropertiesColumn.FILE_TO_UPDATE, firmwareUpdateRequest.getFileRequiringUpdate());
            values.put(FirmwareUpdatePropertiesColumn.TIME_FRAME, firmwareUpdateRequest.getTimeFrame());

            long result = db.insert(Table.FIRMWARE, null, values);
            if (result == -1) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
            }
            db.setTransactionSuccessful();
            return firmwareUpdateRequest;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the firmware record for the device, or null; the flags read as true only when the
     * stored text is true.
     */
    FirmwareUpdateRequest getFirmwareUpdateRequestForDeviceId(String deviceId)  throws ChipDnaMobileException {
        Cursor result = db.query(Table.FIRMWARE,
                new String[]{
                        FirmwareUpdatePropertiesColumn.DEVICE_ID,
                        FirmwareUpdatePropertiesColumn.UPDATE_AVAILABLE_DATE,
                        FirmwareUpdatePropertiesColumn.UPDATE_REQUIRED,
                        FirmwareUpdatePropertiesColumn.UPDATE_INCOMPLETE,
                        FirmwareUpdatePropertiesColumn.UPDATE_COMPLETE,
                        FirmwareUpdatePropertiesColumn.LAST_ATTEMPTED_UPDATE_TIME,
                        FirmwareUpdatePropertiesColumn.LAST_SUCCESSFUL_UPDATE_TIME,
                        FirmwareUpdatePropertiesColumn.FILE_TO_UPDATE,
                        FirmwareUpdatePropertiesColumn.TIME_FRAME,
                },
                String.format("%s=?", FirmwareUpdatePropertiesColumn.DEVICE_ID),
                new String[]{String.valueOf(deviceId)},
                null,
                null,
                null);

        if (result == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
        }

        try {
            FirmwareUpdateRequest entry = null;

            if (result.moveToFirst()) {
                entry = new FirmwareUpdateRequest(
                        result.getString(result.getColumnIndex(FirmwareUpdatePropertiesColumn.DEVICE_ID)),
                        result.getString(result.getColumnIndex(FirmwareUpdatePropertiesColumn.UPDATE_AVAILABLE_DATE)),
                        result.getString(result.getColumnIndex(FirmwareUpdatePropertiesColumn.UPDATE_REQUIRED)).equals("true"),
                        result.getString(result.getColumnIndex(FirmwareUpdatePropertiesColumn.UPDATE_INCOMPLETE)).equals("true"),
                        result.getString(result.getColumnIndex(FirmwareUpdatePropertiesColumn.UPDATE_COMPLETE)).equals("true"),
                        result.getString(result.getColumnIndex(FirmwareUpdatePropertiesColumn.LAST_ATTEMPTED_UPDATE_TIME)),
                        result.getString(result.getColumnIndex(FirmwareUpdatePropertiesColumn.LAST_SUCCESSFUL_UPDATE_TIME)),
                        result.getString(result.getColumnIndex(FirmwareUpdatePropertiesColumn.FILE_TO_UPDATE)),
                        result.getInt(result.getColumnIndex(FirmwareUpdatePropertiesColumn.TIME_FRAME))
                );
            }

            return entry;
        } finally {
            result.close();
        }
    }

    /**
     * Rewrites every column of the row whose device_id matches; a device with no row updates
     * nothing and does not throw.
     */
    FirmwareUpdateRequest updateFirmwareUpdateRequestEntry(SQLiteDatabase db, FirmwareUpdateRequest firmwareUpdateRequest) throws ChipDnaMobileException {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(FirmwareUpdatePropertiesColumn.DEVICE_ID, firmwareUpdateRequest.getDeviceID());
            values.put(FirmwareUpdatePropertiesColumn.UPDATE_AVAILABLE_DATE, firmwareUpdateRequest.getUpdateAvailableDate());
            values.put(FirmwareUpdatePropertiesColumn.UPDATE_REQUIRED, firmwareUpdateRequest.getUpdateRequired() ? "true" : "false");
            values.put(FirmwareUpdatePropertiesColumn.UPDATE_INCOMPLETE, firmwareUpdateRequest.getUpdateIncomplete() ? "true" : "false");
            values.put(FirmwareUpdatePropertiesColumn.UPDATE_COMPLETE, firmwareUpdateRequest.getUpdateComplete() ? "true" : "false");
            values.put(FirmwareUpdatePropertiesColumn.LAST_ATTEMPTED_UPDATE_TIME, firmwareUpdateRequest.getLastAttemptedDateTime());
            values.put(FirmwareUpdatePropertiesColumn.LAST_SUCCESSFUL_UPDATE_TIME, firmwareUpdateRequest.getLastSuccessfulDateTime());
            values.put(FirmwareUpdatePropertiesColumn.FILE_TO_UPDATE, firmwareUpdateRequest.getFileRequiringUpdate());
            values.put(FirmwareUpdatePropertiesColumn.TIME_FRAME, firmwareUpdateRequest.getTimeFrame());

            long result = db.update(Table.FIRMWARE,
                    values,
                    FirmwareUpdatePropertiesColumn.DEVICE_ID + "=?",
                    new String[] {firmwareUpdateRequest.getDeviceID() + ""});
            if (result == -1) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
            }

            db.setTransactionSuccessful();
            return firmwareUpdateRequest;
        } finally {
            db.endTransaction();
        }
    }

    FirmwareUpdateRequest updateFirmwareUpdateRequestEntry(FirmwareUpdateRequest firmwareUpdateRequest) throws ChipDnaMobileException {
        return updateFirmwareUpdateRequestEntry(db, firmwareUpdateRequest);
    }

    /**
     * Deletes the device's firmware row; a missing row is not an error.
     */
    void deleteFirmwareUpdateRequest(FirmwareUpdateRequest firmwareUpdateRequest)  throws ChipDnaMobileException {
        long result = db.delete(Table.FIRMWARE,
                FirmwareUpdatePropertiesColumn.DEVICE_ID + "=?",
                new String[] { firmwareUpdateRequest.getDeviceID() + "" });
        if (result == -1) throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
    }
}
