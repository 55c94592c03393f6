/*
 * Routes tiles into four separate in-memory caches by tile type: regular, oblique, route and POI.
 * Lookups derive the type from the id through MapTile.decodeType, while add reads it from the tile
 * itself. One lock serialises the routing methods, and each records a status code that callers
 * read afterwards through getLastError. setup must run before any other call, since the caches are
 * null until then.
 */
package de.velravik.mobile.maps.caching;

import de.velravik.mobile.maps.constants.iwMapsConstants;
import de.velravik.mobile.maps.tiles.IMapTile;
import de.velravik.mobile.maps.tiles.MapTile;

import java.util.concurrent.locks.ReentrantLock;

public class MapTilesCache {
	private TilesCache mCache;
	private TilesCache mObliqueCache;
	private TilesCache mRouteCache;
	private TilesCache mPOICache;

	private final ReentrantLock mLock = new ReentrantLock();
	/**
	 * Status of the last routed call; every call overwrites it, so read it right after the call of
	 * interest.
	 */
	private int mError;

	public final int getLastError() {
		return mError;
	}

	private void setError(int error) {
		mError = error;
	}

	public void setup() {
		// The first value is the map's initial capacity and the second the tile limit; the POI
		// cache holds at most 2 tiles.
		mCache = new TilesCache(20, 40);
		mObliqueCache = new TilesCache(20, 40);
		mRouteCache = new TilesCache(20, 40);
		mPOICache = new TilesCache(2, 2);
	}

	/**
	 * Retrieves tile, but don't mark as recently used.
	 * 
	 * @param id
	 *            tile identifier
	 * @return Corresponding tile.
	 */
	public IMapTile peek(long id) {
		// Unlike get, peek does not tell the strategy the tile was used, so it does not delay that
		// tile's eviction.
		setError(iwMapsConstants.NO_ERROR);
		IMapTile tile = null;
		mLock.lock();
		try {
			byte type = MapTile.decodeType(id);

			if (MapTile.isRegularTile(type)) {
				tile = mCache.peek(id);
			} else if (MapTile.isObliqueTile(type)) {
				tile = mObliqueCache.peek(id);
			} else if (MapTile.isRouteTile(type)) {
				tile = mRouteCache.peek(id);
			} else if (MapTile.isPOITile(type)) {
				tile = mPOICache.peek(id);
			} else {
				// An id whose type matches no cache returns null with this error, distinct from a
				// plain miss that leaves NO_ERROR.
				setError(iwMapsConstants.RETURN_VALUE_IS_INVALID);
			}

		} finally {
			mLock.unlock();
		}
		return tile;
	}

	/**
	 * Retrieves tile, if present.
	 * 
	 * @param id
	 *            tile identifier
	 * @return Corresponding tile.
	 */
	public IMapTile get(long id) {
		setError(iwMapsConstants.NO_ERROR);
		IMapTile tile = null;
		mLock.lock();
		try {
			byte type = MapTile.decodeType(id);

			if (MapTile.isRegularTile(type)) {
				tile = mCache.get(id);
			} else if (MapTile.isObliqueTile(type)) {
				tile = mObliqueCache.get(id);
			} else if (MapTile.isRouteTile(type)) {
				tile = mRouteCache.get(id);
			} else if (MapTile.isPOITile(type)) {
				tile = mPOICache.get(id);
			} else {
				setError(iwMapsConstants.RETURN_VALUE_IS_INVALID);
			}

		} finally {
			mLock.unlock();
		}
		return tile;
	}

	/**
	 * Adds a new tile to the cache.
	 * 
	 * @param tile
	 */
	public void add(IMapTile tile) {
		if (tile == null) {
			setError(iwMapsConstants.CACHE_ADD_FAILED);
			return;
		}

		setError(iwMapsConstants.NO_ERROR);
		mLock.lock();
		try {
			byte type = tile.getType();

			if (MapTile.isRegularTile(type)) {
				mCache.add(tile);
				// Copies the sub-cache status, which is CACHE_ADD_FAILED when the tile had no
				// bitmap or the limit stayed exceeded.
				setError(mCache.getLastError());
			} else if (MapTile.isObliqueTile(type)) {
				mObliqueCache.add(tile);
				setError(mObliqueCache.getLastError());
			} else if (MapTile.isRouteTile(type)) {
				mRouteCache.add(tile);
				setError(mRouteCache.getLastError());
			} else if (MapTile.isPOITile(type)) {
				mPOICache.add(tile);
				setError(mPOICache.getLastError());
			} else {
				setError(iwMapsConstants.RETURN_VALUE_IS_INVALID);
			}

		} finally {
			mLock.unlock();
		}
	}

	public long getRecentlyUsedItem(byte type) {
		setError(iwMapsConstants.NO_ERROR);
		// Stays 0 for an unknown type; a cache with nothing tracked reports Long.MAX_VALUE with
		// RETURN_VALUE_IS_INVALID.
		long mru = 0;
		mLock.lock();
		try {

			if (MapTile.isRegularTile(type)) {
				mru = mCache.getRecentlyUsedItem();
				setError(mCache.getLastError());
			} else if (MapTile.isObliqueTile(type)) {
				mru = mObliqueCache.getRecentlyUsedItem();
				setError(mObliqueCache.getLastError());
			} else if (MapTile.isRouteTile(type)) {
				mru = mRouteCache.getRecentlyUsedItem();
				setError(mRouteCache.getLastError());
			} else if (MapTile.isPOITile(type)) {
				mru = mPOICache.getRecentlyUsedItem();
				setError(mPOICache.getLastError());
			} else {
				setError(iwMapsConstants.RETURN_VALUE_IS_INVALID);
			}

		} finally {
			mLock.unlock();
		}

		return mru;
	}

	public void clearObliqueCache() {
		mObliqueCache.clear();
	}

	public void clearRouteCache() {
		mRouteCache.clear();
	}

	public void clearPOICache() {
		mPOICache.clear();
	}

	/**
	 * Clears only the regular cache; the other three have their own clear methods. These run
	 * without mLock and rely on TilesCache.clear being synchronized.
	 */
	public void clear() {
		mCache.clear();
	}

	/**
	 * Changes only the regular and route limits; oblique and POI keep their setup values. A lower
	 * limit does not evict right away, since add removes at most two tiles per call.
	 */
	public void setCacheSize(int regular, int route) {
		mRouteCache.setMaxTiles(route);
		mCache.setMaxTiles(regular);
	}
}
