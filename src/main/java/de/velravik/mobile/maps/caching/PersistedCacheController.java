/*
 * Keeps a size-bounded copy of tiles in the SQLite cache through MapSuiteDBFuncts, which must
 * already have been created with a context. It tracks the row count locally, starting from the
 * database count, and when that count reaches cacheSize it deletes the chunkSize oldest rows
 * before inserting. getTile rebuilds a tile of the requested type around the stored bitmap.
 */
package de.velravik.mobile.maps.caching;

import android.util.Log;

import de.velravik.android.maps.utils.iwBitmapAndroid;
import de.velravik.mobile.maps.tiles.IMapTile;
import de.velravik.mobile.maps.tiles.TileFactory;

import java.util.HashSet;

public class PersistedCacheController {

	private static final boolean DEBUG = false;
	private MapSuiteDBFuncts dbf = null;
	private int cacheSize;
	private int chunkSize;
	private int tileCount;

	private static long tileFromDBCount = 0;
	public PersistedCacheController() throws Exception
	{
		this.tileCount = -1;
		this.cacheSize = 50;
		this.chunkSize = 30;

		dbf = MapSuiteDBFuncts.getInstance();

		if (dbf == null)
		{
			throw new Exception("Database manager uninitialized.");
		}

		tileCount = dbf.countCachedTiles();
	}

	public synchronized void addTile(IMapTile tile)
	{
		// A cache size of 0 turns persistence off for both adding and reading.
		if (tile == null || cacheSize == 0)
			return;

		// With the defaults 50 and 30, the 51st add first deletes the 30 oldest rows, dropping the
		// count to 20, then inserts to reach 21.
		if (tileCount >= cacheSize)
		{
			int delCount = dbf.delLastTilesInDB(chunkSize);
			tileCount -= delCount;
		}
		if (dbf.isOpened()) {
			// insert tile in DB only if tile is not there already.

			boolean _tileExists = dbf.isTileInDB(tile.getID());

			// Skips tiles already stored and tiles without a bitmap; the bitmap must be an
			// iwBitmapAndroid.
			if (tile.getBitmap() != null && !_tileExists && ((iwBitmapAndroid)tile.getBitmap()).mBitmap != null)
			{
				CachedTile _bmpc = new CachedTile();
				_bmpc.setId(tile.getID());
				_bmpc.setBitmap(((iwBitmapAndroid)tile.getBitmap()).mBitmap);
				if (dbf.addCachedTile(_bmpc) >= 0)
					tileCount++;
			}
		}
	}

	public IMapTile getTile(long id, byte type)
	{
		if (cacheSize == 0)
			return null;

		// The counter is static, so all controllers share it; gc runs on calls 1, 6, 11 and so on.
		if ((tileFromDBCount % 5) == 0)
		{
			System.gc();
		}
		CachedTile bmpCache = dbf.getCachedTile(id);
		tileFromDBCount++;

		if (bmpCache != null) {

			iwBitmapAndroid bitmap = iwBitmapAndroid.create();
			bitmap.mBitmap = bmpCache.getBitmap();

			// The tile's type comes from the caller, not from the id.
			IMapTile tile = TileFactory.createTile(type);

			tile.setID(id);
			tile.setBitmap(bitmap);
			tile.setType(type);

			return tile;
		}

		return null;
	}

	public void setCacheSize(int regularTileCacheSize) {
		this.cacheSize = regularTileCacheSize;
	}

	public void setDeletionChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	/**
	 * Removes all tiles for specified map types from the persistence DB.
	 * Returns the number of removed entries.
	 * 
	 * @param mapTypes
	 * @return int number of removes elements
	 */
	public int removeTilesOfType(HashSet<Byte> mapTypes)
	{
		int ret = 0;
		// A null or empty set removes nothing and returns 0.
		if (mapTypes != null && mapTypes.size() > 0)
		{
			for (byte mapTypeChanged : mapTypes)
			{
				ret += dbf.removeTilesOfType(mapTypeChanged);
			}
		}
		
		return ret;
	}

	public void log(String _str) {
		Log.d(this.toString(), _str);
	}

	public void logg(String _str) {
		log("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
		log(_str);
		log("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
	}
}
