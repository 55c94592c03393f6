/*
 * Bounded in-memory tile map whose eviction order comes from an LRUStrategy: the map holds tiles
 * by id, and the strategy is told of each use and removal so it can name the next id to discard.
 * The add, get, peek, remove and getRecentlyUsedItem calls reset an error code that reports failed
 * adds or an empty strategy.
 */
package de.velravik.mobile.maps.caching;

import android.graphics.Bitmap;

import de.velravik.android.maps.caching.LRUStrategy;
import de.velravik.android.maps.utils.iwBitmapAndroid;
import de.velravik.mobile.maps.constants.iwMapsConstants;
import de.velravik.mobile.maps.tiles.IMapTile;
import de.velravik.mobile.maps.utils.TilesContainer;

import java.util.HashMap;
import java.util.Map;

public class TilesCache implements TilesContainer {

	private Map<Long, IMapTile> mData;

	/**
	 * Only sizes the HashMap at creation; the tile limit is mMaxTiles.
	 */
	private int mCapacity;
	private int mMaxTiles;

	private CacheStrategy mCacheStrat = new LRUStrategy();

	private int mError;

	public int getLastError() {
		return mError;
	}

	private void setError(int error) {
		mError = error;
	}

	public TilesCache(int capacity, int maxTiles) {
		mData = new HashMap<Long, IMapTile>(capacity);
		mCapacity = capacity;
		mMaxTiles = maxTiles;
		setError(iwMapsConstants.NO_ERROR);
	}

	private static final String LOG_TAG = "Cache";

	@Override
	public synchronized void add(IMapTile tile) {
		setError(iwMapsConstants.NO_ERROR);
		if (tile == null) {
			setError(iwMapsConstants.CACHE_ADD_FAILED);
		} else if (tile.getBitmap() == null) {
			setError(iwMapsConstants.CACHE_ADD_FAILED);
		} else {
			Bitmap bmp = ((iwBitmapAndroid) tile.getBitmap()).mBitmap;
			if (bmp != null) {
				int currentSize = mData.size();
				// Evicts at most one tile first, and only if the strategy returns a valid discard
				// id.
				if (currentSize >= mMaxTiles) {
					// make some room
					long discardItem = mCacheStrat.getDiscardItem();
					if (mCacheStrat.isDiscardValid()) {
						remove(discardItem);
					}
				}

				// Add tile to cache
				long tileID = tile.getID();
				// Re-adding an existing id replaces the stored tile and only refreshes its use.
				mData.put(tileID, tile);
				mCacheStrat.itemUsed(tileID);

				currentSize = mData.size();
				// Still over the limit, for example after the limit was lowered: the add counts as
				// failed though the tile stays stored, and one more tile is evicted unless the
				// discard pick is the new tile.
				if (currentSize > mMaxTiles) {
					setError(iwMapsConstants.CACHE_ADD_FAILED);

					// make some room
					long discardItem = mCacheStrat.getDiscardItem();
					if (mCacheStrat.isDiscardValid()) {
						// delete cache entry, but never the tile just added
						if (discardItem != tileID) {
							remove(discardItem);
						}

						// check again whether maximum exceeded:
						currentSize = mData.size();
						if (currentSize > mMaxTiles) {
						}
					}
				}
			}
		}
	}

	@Override
	public int count() {
		return mData.size();
	}

	@Override
	public synchronized IMapTile get(long id) {
		setError(iwMapsConstants.NO_ERROR);
		// Only a stored tile counts as used, so eviction never picks an id that holds nothing.
		IMapTile tile = mData.get(id);
		if (tile != null)
			mCacheStrat.itemUsed(id);
		return tile;
	}

	public synchronized IMapTile peek(long id) {
		setError(iwMapsConstants.NO_ERROR);
		return mData.get(id);
	}

	@Override
	public void load(long id) {
	}

	@Override
	public synchronized void remove(long id) {
		setError(iwMapsConstants.NO_ERROR);
		// The strategy forgets the id even when no tile is stored; the bitmap is freed before the
		// entry is dropped.
		mCacheStrat.itemRemoved(id);
		IMapTile tile = mData.get(id);
		if (tile != null) {
			tile.freeBitmap();
		}
		mData.remove(id);
	}

	@Override
	public int getCapacity() {
		return mCapacity;
	}

	@Override
	public void setCapacity(int capacity) {
		mCapacity = capacity;
	}

	public int getMaxTiles() {
		return mMaxTiles;
	}

	public void setMaxTiles(int maxTiles) {
		mMaxTiles = maxTiles;
	}

	public synchronized void clear() {
		mData.clear();
		mCacheStrat.clear();
	}

	public long getRecentlyUsedItem() {
		setError(iwMapsConstants.NO_ERROR);
		long mru = mCacheStrat.getRecentlyUsedItem();
		// Long.MAX_VALUE from the strategy means there is no item to report.
		if (mru == Long.MAX_VALUE) {
			setError(iwMapsConstants.RETURN_VALUE_IS_INVALID);
		}
		return mru;
	}
}
