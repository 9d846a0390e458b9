/*
 * Stand-in for the SQLCipher library's SQLiteDatabase (net.zetetic.database.sqlcipher), with only
 * the members this SDK calls. It hands every statement on to android.database.sqlite, which runs
 * real SQLite (under Robolectric in the tests). It does NOT encrypt: it keeps SQLCipher's password
 * behaviour only. The first open with a key stores the key's SHA-256 hash in the table
 * stand_in_cipher_key of the same file. A later open with another key fails with SQLiteException
 * ("file is not a database"), as SQLCipher does, and "PRAGMA rekey = '...'" replaces the stored
 * hash. A null key opens the file without any check (plaintext legacy files). SQLCipher's own
 * migration statements (ATTACH ... KEY, sqlcipher_export) are not provided.
 */
package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    private static final String KEY_TABLE = "stand_in_cipher_key";
    private static final Pattern REKEY = Pattern.compile("\\s*PRAGMA\\s+rekey\\s*=\\s*'((?:[^']|'')*)'\\s*;?\\s*", Pattern.CASE_INSENSITIVE);

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** The wrapped connection, for the stand-in DatabaseUtils. */
    public android.database.sqlite.SQLiteDatabase android() {
        return db;
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags);
        SQLiteConnection connection = new SQLiteConnection(db);
        try {
            if (hook != null) hook.preKey(connection);
            if (password != null) checkKey(db, password);
            if (hook != null) hook.postKey(connection);
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        return new SQLiteDatabase(db);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return openDatabase(path, password, factory, CREATE_IF_NECESSARY, null);
    }

    /** A file without a stored key takes this one; a file with another key is refused. */
    private static void checkKey(android.database.sqlite.SQLiteDatabase db, String password) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_TABLE + " (hash TEXT NOT NULL)");
        String stored = null;
        try (Cursor cursor = db.rawQuery("SELECT hash FROM " + KEY_TABLE, null)) {
            if (cursor.moveToFirst()) stored = cursor.getString(0);
        }
        if (stored == null) {
            storeKey(db, password);
        } else if (!stored.equals(hash(password))) {
            throw new SQLiteException("file is not a database");
        }
    }

    private static void storeKey(android.database.sqlite.SQLiteDatabase db, String password) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_TABLE + " (hash TEXT NOT NULL)");
        db.execSQL("DELETE FROM " + KEY_TABLE);
        db.execSQL("INSERT INTO " + KEY_TABLE + " (hash) VALUES (?)", new Object[]{hash(password)});
    }

    private static String hash(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a statement; "PRAGMA rekey = 'key'" replaces the stored key. */
    public void rawExecSQL(String sql, Object... bindArgs) {
        Matcher rekey = REKEY.matcher(sql);
        if (rekey.matches()) {
            storeKey(db, rekey.group(1).replace("''", "'"));
        } else {
            db.execSQL(sql, bindArgs == null ? new Object[0] : bindArgs);
        }
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) {
        return db.replaceOrThrow(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
