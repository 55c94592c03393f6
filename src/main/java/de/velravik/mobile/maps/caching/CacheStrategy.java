/*
 * Tracks used and removed item ids so a cache can ask which id to evict next.
 */
package de.velravik.mobile.maps.caching;

public interface CacheStrategy {
	public void itemUsed(long id);

	public void itemRemoved(long id);

	public long getDiscardItem();

	public int size();

	public void clear();

	public boolean isDiscardValid();

	public long getRecentlyUsedItem();
}
