/*
 * Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher): the open helper
 * base class. It manages no handle of its own; subclasses open databases through
 * SQLiteDatabase.openDatabase.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized void close() {
    }
}
