/*
 * Stand-in for the SQLCipher library's DatabaseUtils (net.zetetic.database), with only the members
 * this SDK calls. Each one hands on to android.database.DatabaseUtils over the wrapped
 * android.database.sqlite connection.
 */
package net.zetetic.database;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class DatabaseUtils {

    /** Value of the first column of the first row; SQLiteDoneException when there is no row. */
    public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        return android.database.DatabaseUtils.longForQuery(db.android(), query, selectionArgs);
    }

    public static String stringForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        return android.database.DatabaseUtils.stringForQuery(db.android(), query, selectionArgs);
    }

    /** Quotes the text as an SQL string literal, doubling any single quote. */
    public static String sqlEscapeString(String value) {
        return android.database.DatabaseUtils.sqlEscapeString(value);
    }
}
