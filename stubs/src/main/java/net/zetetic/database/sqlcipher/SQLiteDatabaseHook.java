/*
 * Stand-in for the SQLCipher library's connection hook (net.zetetic.database.sqlcipher): the
 * stand-in SQLiteDatabase calls preKey before it checks the key and postKey after.
 */
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteConnection connection);

    void postKey(SQLiteConnection connection);
}
