/*
 * Owns the single SQLite connection for the tile cache and offers row-level operations on the
 * cachedtiles table. getInstance(Context) must run first to build the singleton; the no-argument
 * getInstance returns null until then. Callers pair open and close, which keep a counter so the
 * helper closes only when the last user closes. Tile bitmaps go in as PNG blobs through
 * CachedTile, and each write stamps the current time into dateTS, which the trimming methods later
 * use to find and delete the oldest rows.
 */
package de.velravik.mobile.maps.caching;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Locale;

public class MapSuiteDBFuncts {
	private static MapSuiteDBFuncts instance = null;

	private final String TAG = "DB";
	private String dbName = "MapSuiteDB";
    /**
     * Raising this value makes onUpgrade drop and recreate every table, so all cached tiles are
     * lost.
     */
    protected int dbVersion = 4;
    /**
     * Passed to setSynchronousity on every open; 0 turns SQLite's synchronous writes off.
     */
    protected int pragmaSyncLevel = 0;

    protected SQLiteDatabase db = null;
    private final Context context;
    private DatabaseHelper dbHelper = null;

    private MapSuiteDBDefines dbDefines = null;
    /**
     * Number of successful open calls not yet matched by close.
     */
    private int openCounter = 0;

    private MapSuiteDBFuncts(Context ctx, MapSuiteDBDefines dbDefines) {
        context = ctx;
        this.dbDefines = dbDefines;
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Lazy singleton: the context and defines given on the first call are kept for every later
     * call.
     */
    public static MapSuiteDBFuncts getInstance(Context ctx) {
    	if (instance == null)
    		instance = new MapSuiteDBFuncts(ctx, new MapSuiteDBDefines());

    	return instance;
    }

    public static MapSuiteDBFuncts getInstance() {
    	return instance;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
    	DatabaseHelper(Context context) {
            super(context, dbName, null, dbVersion);
        }

    	@Override
        public void onCreate(SQLiteDatabase db) {
    		if (dbDefines == null || dbDefines.getCreates() == null)
    			return;

    		for (String _create : dbDefines.getCreates())
    			db.execSQL(_create);
        }

    	/**
    	 * Runs when dbVersion is higher than the stored version; rather than migrating rows, it
    	 * drops the listed tables and recreates them empty.
    	 */
    	@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data.");

            dropAllTables(db);
            onCreate(db);
        }

        public void dropAllTables(SQLiteDatabase db) {
        	if (dbDefines == null || dbDefines.getNames() == null)
    			return;

        	for (String _name : dbDefines.getNames())
        		db.execSQL("DROP TABLE IF EXISTS " + _name + ";");
        }
    }

    public MapSuiteDBFuncts open() throws SQLException {
    	db = dbHelper.getWritableDatabase();

    	setSynchronousity(pragmaSyncLevel);

    	if (db.isOpen()) openCounter++;

    	return this;
    }

    /**
     * Only the call that brings the counter back to zero closes the helper; earlier calls leave
     * the shared connection open for other users.
     */
    public void close() {
	    openCounter--;

	    if (openCounter == 0)
	    	dbHelper.close();
    }

    public boolean isOpened() {
    	return (db == null) ? false : db.isOpen();
    }

    /**
     * Works on the current handle, so open must have been called first; empties the tile table by
     * dropping and recreating it.
     */
    public void resetDB() {
    	dbHelper.dropAllTables(db);
    	dbHelper.onCreate(db);
    }

    public synchronized void beginTransaction() {
    	db.beginTransaction();
    }

    /**
     * Must follow beginTransaction on the same thread; it always marks the work successful, so
     * there is no rollback path here.
     */
    public synchronized void commitTransaction() {
    	db.setTransactionSuccessful();
    	db.endTransaction();
    }

    /**
     * Maps 0, 1, 2 to OFF, NORMAL, FULL; any other level leaves the current setting unchanged.
     */
    public synchronized void setSynchronousity(int _level) {
    	switch (_level) {
    	case 0 : db.execSQL("PRAGMA synchronous=OFF"); break;
    	case 1 : db.execSQL("PRAGMA synchronous=NORMAL"); break;
    	case 2 : db.execSQL("PRAGMA synchronous=FULL"); break;
    	}
    }

    //
    // table : cachedtiles
    //
	public synchronized long addCachedTile(CachedTile _bitmapCache) {
		// Returns the new row id, or -1 when insert fails (for example a duplicate id, which the
		// UNIQUE column rejects) or an exception is caught and logged.
		long _newId = -1;
		ContentValues _values = new ContentValues();

		try {
			_values.put("id",        _bitmapCache.getId());
			// The stored timestamp is the write time, not the CachedTile's own dateTS, so a tile
			// counts as new from the moment it is cached.
			_values.put("dateTS",  	 System.currentTimeMillis());
			_values.put("bitmap",    CachedTile.getBytesFromBitmap(_bitmapCache.getBitmap()));

			_newId = db.insert(MapSuiteDBDefines.tblTileCacheName, null, _values);
		} catch (Exception e) {
			Log.e(TAG + ".addCachedTile()", e.toString());
		}

		return _newId;
	}

	/**
	 * Replaces id, time and bitmap of the row matching _id; returns the number of rows updated (0
	 * if none), or -1 on an exception.
	 */
	public synchronized long modCachedTile(long _id, CachedTile _bitmapCache) {
		long _newId = -1;
		ContentValues _values = new ContentValues();

		try {
			_values.put("id",     	 _bitmapCache.getId());
			_values.put("dateTS",  	 System.currentTimeMillis());
			_values.put("bitmap",    CachedTile.getBytesFromBitmap(_bitmapCache.getBitmap()));

			_newId = db.update(MapSuiteDBDefines.tblTileCacheName, _values, "id = '" + _id + "'", null);
		} catch (Exception e) {
			Log.e(TAG + ".modCachedTile()", e.toString());
		}

		return _newId;
	}

	/**
	 * Returns null when the id is absent or any exception occurs during the query or decoding.
	 */
	public synchronized CachedTile getCachedTile(long _id) {
		CachedTile _bitmapCache = null;

		try {
			Cursor cursor = db.query(true, MapSuiteDBDefines.tblTileCacheName, null, "id = '" + _id + "'", null, null, null, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				_bitmapCache = new CachedTile();
				_bitmapCache.setId(cursor.getLong(cursor.getColumnIndex("id")));
				_bitmapCache.setBitmap(CachedTile.getBitmapFromBytes(cursor.getBlob(cursor.getColumnIndex("bitmap"))));
				_bitmapCache.setDateTS(cursor.getLong(cursor.getColumnIndex("dateTS")));
			}

			if (cursor != null) cursor.close();
		} catch (Exception e) {
			// no tile in cache
		}

		return _bitmapCache;
	}

	/**
	 * Returns null, not an empty array, when the table is empty or the query fails; otherwise one
	 * CachedTile per row in cursor order.
	 */
	public synchronized CachedTile[] getAllCachedTiles() {
		CachedTile[] _bitmapCaches = null;

		try {
			Cursor cursor = db.query(true, MapSuiteDBDefines.tblTileCacheName, null, null, null, null, null, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				int _cnt = cursor.getCount();

				_bitmapCaches = new CachedTile[_cnt];

				cursor.moveToFirst();

				for (int i = 0; i < _cnt; i++) {
					_bitmapCaches[i] = new CachedTile();
					_bitmapCaches[i].setId(cursor.getLong(cursor.getColumnIndex("id")));
					_bitmapCaches[i].setBitmap(CachedTile.getBitmapFromBytes(cursor.getBlob(cursor.getColumnIndex("bitmap"))));
					_bitmapCaches[i].setDateTS(cursor.getLong(cursor.getColumnIndex("dateTS")));

					cursor.moveToNext();
				}
			}

			if (cursor != null) cursor.close();
		} catch (Exception e) {
			// no tiles in cache
		}

		return _bitmapCaches;
	}

	public synchronized int delCachedTile(long _id) {
		return db.delete(MapSuiteDBDefines.tblTileCacheName, "id = '" + _id + "'", null);
	}

	public synchronized int delAllCachedTiles() {
		return db.delete(MapSuiteDBDefines.tblTileCacheName, null, null);
	}

	/**
	 * SQLite fills the bare id column from the row holding max(dateTS), so this is the id of the
	 * most recently written tile; unlike the getters above, exceptions here are not caught.
	 */
	public synchronized long getLastCachedTileId() {
		long tileId = -1;

		Cursor cursor =
				db.query(false, MapSuiteDBDefines.tblTileCacheName, new String[] { "max(dateTS) AS maxDate", "id" }, null, null, null, null, null, null);

		if (cursor.moveToFirst()) {
			tileId = cursor.getLong(cursor.getColumnIndex("id"));
		}

		if (cursor != null) {
			cursor.close();
		}

		return tileId;
	}

	public synchronized int countCachedTiles() {
		int tileCount = 0;

		Cursor cursor =
				db.query(false, MapSuiteDBDefines.tblTileCacheName, new String[] { "COUNT(*) AS tileCount" }, null, null, null, null, null, null);

		if (cursor.moveToFirst()) {
			tileCount = cursor.getInt(cursor.getColumnIndex("tileCount"));
		}

		if (cursor != null) {
			cursor.close();
		}

		return tileCount;
	}

	/**
	 * Returns false both when the id is absent and when the query throws, since the exception is
	 * only logged.
	 */
	public synchronized boolean isTileInDB(long _id) {
		int tileCount = 0;

		try {
			Cursor cursor =
					db.query(false, MapSuiteDBDefines.tblTileCacheName, new String[] { "COUNT(*) AS tileCount" }, "id = '" + _id + "'", null, null, null, null, null);

			if (cursor.moveToFirst()) {
				tileCount = cursor.getInt(cursor.getColumnIndex("tileCount"));
			}

			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			Log.e(TAG + ".isTileInDB()", e.toString());
		}

		return (tileCount > 0);
	}

	/**
	 * Sorts timestamps ascending and uses the limit "_num,1", which skips _num rows and takes one:
	 * with stored times 1..50 and _num 30 it returns "31". Returns null when there are no more
	 * than _num rows.
	 */
	public synchronized String getLastDateTSInDB(long _num) {
		String dateTS = null;

		Cursor cursor =
				db.query(false, MapSuiteDBDefines.tblTileCacheName, new String[] { "dateTS" }, null, null, null, null, "dateTS", Long.toString(_num) + ",1");

		if (cursor.moveToFirst()) {
			dateTS = cursor.getString(cursor.getColumnIndex("dateTS"));
		}

		if (cursor != null) {
			cursor.close();
		}

		return dateTS;
	}

	/**
	 * Deletes every row older than that timestamp, normally the _num oldest tiles; in the 1..50
	 * example rows 1..30 go. Rows sharing the cut-off time survive, so ties can remove fewer, and
	 * with too few rows nothing is deleted.
	 */
	public synchronized int delLastTilesInDB(long _num) {
		String dateTS = getLastDateTSInDB(_num);

		return dateTS == null ? 0 : db.delete(MapSuiteDBDefines.tblTileCacheName, "dateTS < '" + dateTS + "'", null);
	}

	/**
	 * Removes tiles from the DB for a certain map type.
	 * 
	 * @param _typeb
	 *            value indicating the type of tiles that should
	 *            be deleted from the DB.
	 * @return int number of deleted rows
	 */
	public synchronized int removeTilesOfType(byte _typeb) {
		// the top three bits of the tile id hold the tile type
		long _typel = ((long) _typeb << 61);
		// Example: type 2 gives 2 << 61 = 0x4000000000000000, so rows whose top three id bits are
		// 010 are deleted.
		String _whereClause = String.format(Locale.US, "id & %d = %d", 0xE000000000000000L, _typel);

		return db.delete(MapSuiteDBDefines.tblTileCacheName, _whereClause, null);
	}
}
