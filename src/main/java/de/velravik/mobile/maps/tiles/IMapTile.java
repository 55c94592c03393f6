package de.velravik.mobile.maps.tiles;

import de.velravik.mobile.maps.controller.DownloadInfo;
import de.velravik.mobile.maps.utils.iwBitmap;
import de.velravik.mobile.maps.utils.iwPoint;

public interface IMapTile {
	
	void project();
	iwPoint getPosition();
	/**
	 * The id packs every field into one long, with the type in the top three bits; setID reverses
	 * getID.
	 */
	long getID();
	void setID(long id);
	String getFilename();
	String getQuadKey();
	
	/**
	 * Returns the count after this failure, so the first call yields 1.
	 */
	int incLoadError();
	
	/**
	 * \return Returns the bitmap of this tile.
	 */
	iwBitmap getBitmap();	
	
	/**
	 * \param pos The position of the top-left corner of the bitmap.
	 */
	void setPosition( iwPoint pos );

	/**
	 * \param img The image of this tile.
	 */
	void setBitmap(iwBitmap img);
	
	/**
	 * Frees the memory allocated by the bitmap.
	 */
	void freeBitmap();
	
	byte getType();
	void setType(byte type);
	
	/**
	 * Corresponds to the zoom level.
	 * \return Zoom level for this tile.
	 */
	byte getLevel();
	void setLevel(byte l);
	
	
	/**
	 * \return Returns the tile grid position in the appropriate zoom level.
	 */
	iwPoint getGridPosition();
	 
	 DownloadInfo getTileInfo();
}
