/*
 * Keeps cache item ids in recency order, most recently used at the front of the list and the
 * eviction candidate at the back. getDiscardItem only reports that candidate; the cache removes it
 * through itemRemoved.
 */
package de.velravik.android.maps.caching;

import de.velravik.mobile.maps.caching.CacheStrategy;

import java.util.LinkedList;
import java.util.List;

/**
 * simple LRU algorithm for caching
 * 
 */
public class LRUStrategy implements CacheStrategy {
    /**
     * Each id appears at most once when it is added through itemUsed, because any earlier copy is
     * removed before the id is inserted at the front.
     */
    List<Long> mData = new LinkedList<Long>();
    private boolean mDiscardItemValid;

    @Override
    public long getDiscardItem() {
        long returner = 0;
        // Call isDiscardValid after this method. On an empty list it returns 0, which could also
        // be a real id, and only the flag tells the two cases apart.
        mDiscardItemValid = true;
        int localSize = mData.size();
        if (localSize > 0) {
            returner = mData.get(localSize - 1);
        } else {
            mDiscardItemValid = false;
        }
        return returner;
    }

    @Override
    public final boolean isDiscardValid() {
        return mDiscardItemValid;
    }

    @Override
    public void itemRemoved(long item) {
        // Boxing the id selects List.remove(Object), so the entry is matched by value and not
        // treated as an index.
        mData.remove(Long.valueOf(item));
    }

    @Override
    public void itemUsed(long item) {
        mData.remove(Long.valueOf(item));
        mData.add(0, item);
    }

    @Override
    public int size() {
        return mData.size();
    }

    @Override
    public long getRecentlyUsedItem() {
        long returner = Long.MAX_VALUE;
        int localSize = mData.size();
        if (localSize > 0) {
            returner = mData.get(0);
        }
        return returner;
    }

    @Override
    public void clear() {
        mData.clear();
    }

}
