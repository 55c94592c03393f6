package de.velravik.mobile.maps.utils;

import de.velravik.mobile.maps.tiles.IMapTile;

/**
 * A store of tiles keyed by tile id.
 */
public interface TilesContainer {
	void add(IMapTile tile);

	int count();

	IMapTile get(long id);

	void load(long id);

	void remove(long id);

	int getCapacity();

	void setCapacity(int capacity);
}
