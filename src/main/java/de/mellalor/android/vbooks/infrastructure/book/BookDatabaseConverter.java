/*
 * Converts an encrypted book database in place: opening it through SQLCipher with a hook runs the
 * cipher migration right after keying, then the connection is closed.
 */
package de.mellalor.android.vbooks.infrastructure.book;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public final class BookDatabaseConverter {

    public static void convertVersion1To2(final String databaseFilePath) throws DatabaseConversionException {
        SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase sqLiteDatabase) {
            }

            @Override
            public void postKey(SQLiteDatabase sqLiteDatabase) {
                // Runs in postKey because migration needs the key already set to read the old
                // file.
                sqLiteDatabase.rawExecSQL("PRAGMA cipher_migrate");
            }
        };
        SQLiteDatabase db;
        try {
             db = SQLiteDatabase.openOrCreateDatabase(databaseFilePath, "DATABASE_KEY_PLACEHOLDER", null, hook);
        } catch (Throwable t) {
            // Only the message survives; the cause's type and stack trace are lost.
            throw new DatabaseConversionException(t.getMessage());
        }
        if (db != null) {
            db.close();
        }
    }
}
