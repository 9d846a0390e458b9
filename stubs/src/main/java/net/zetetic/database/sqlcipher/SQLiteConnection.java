/*
 * Stand-in for the SQLCipher library's SQLiteConnection (net.zetetic.database.sqlcipher), as handed
 * to a SQLiteDatabaseHook. Statements run on the wrapped android.database.sqlite connection; plain
 * SQLite ignores the cipher PRAGMAs it does not know.
 */
package net.zetetic.database.sqlcipher;

import android.os.CancellationSignal;

public class SQLiteConnection {
    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteConnection(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public void execute(String sql, Object[] bindArgs, CancellationSignal cancellationSignal) {
        db.execSQL(sql, bindArgs == null ? new Object[0] : bindArgs);
    }

    public void executeRaw(String sql, Object[] bindArgs, CancellationSignal cancellationSignal) {
        execute(sql, bindArgs, cancellationSignal);
    }
}
