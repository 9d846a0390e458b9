/*
 * Stand-in for the SQLCipher library's SQLiteOpenHelper (net.zetetic.database.sqlcipher), with only
 * what this SDK uses: its helpers override getWritableDatabase and do their own version handling.
 */
package net.zetetic.database.sqlcipher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

public abstract class SQLiteOpenHelper {
    public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
    }

    public abstract SQLiteDatabase getWritableDatabase();

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
