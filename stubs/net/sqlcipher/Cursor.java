/*
 * Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher), whose native
 * libraries do not load on the JVM. The cursor type its query methods return.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
