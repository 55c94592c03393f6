/*
 * Abstract base class that holds the state every tile kind shares: type, zoom level, bitmap, draw
 * position, grid position, download info and a load-error counter. Subclasses supply project,
 * getFilename, getID and setID, and each packs its own fields into a 64-bit ID. The static helpers
 * read a tile's type from the top three bits of such an ID and sort a type byte or a tile into
 * regular, oblique, route or POI. A null tile counts as none of these.
 */
package de.velravik.mobile.maps.tiles;

import de.velravik.mobile.maps.constants.iwMapsConstants;
import de.velravik.mobile.maps.controller.DownloadInfo;
import de.velravik.mobile.maps.utils.iwBitmap;
import de.velravik.mobile.maps.utils.iwPoint;

public abstract class MapTile implements IMapTile {

  protected static final int cBitShiftForType = 61;
  protected static final int cBitsForType = 3;

  public static final long cTypeMask = 7L;
  /**
   * The type takes three bits starting at bit 61, so it fills bits 61 to 63 of an ID, including
   * the sign bit.
   */
  public static final long cTypeMask64b = (cTypeMask << cBitShiftForType);

	protected String mQuadKey;
	
	protected byte mType;
	protected byte mLevel;
	
	protected iwBitmap mTileBitmap = null;
	protected iwPoint mDrawPoint = new iwPoint();
	public iwPoint mGridPosition = new iwPoint();
	protected DownloadInfo mTileInfo = new DownloadInfo();
  
  protected int m_loaderror = 0;
  
	public final static byte decodeType( long id )
	{
	  // The arithmetic shift copies the sign bit down, and masking with 7 removes those copies.
	  // For type 5 (binary 101), bit 63 is set, so the ID is negative. Shifting right by 61 gives
	  // -3, and -3 & 7 gives 5.
	  return (byte)((id >> cBitShiftForType) & cTypeMask);
	}
	
	public static boolean isRegularTile( IMapTile tile ) {
	  if ( tile != null )
      return isRegularTile( tile.getType() );
    else
      return false;
	}
	
	public static boolean isRegularTile( byte type ) {
	  return type == iwMapsConstants.MAPTYPE_ROADMAP || 
	         type == iwMapsConstants.MAPTYPE_AIR ||
	         type == iwMapsConstants.MAPTYPE_HYBRID;
	}

	public static boolean isObliqueTile( IMapTile tile ) {
    if ( tile != null )
      return isObliqueTile( tile.getType() );
    else
      return false;
  }

  public static boolean isObliqueTile( byte type ) {
    return type == iwMapsConstants.MAPTYPE_OBLIQUE;
  }

	public static boolean isRouteTile( IMapTile tile ) {
    if ( tile != null )
      return isRouteTile( tile.getType() );
    else
      return false;
  }

  public static boolean isRouteTile( byte type ) {
    return type == iwMapsConstants.MAPTYPE_ROUTE;
  }

	public static boolean isPOITile( IMapTile tile ) {
    if ( tile != null )
      return isPOITile( tile.getType() );
    else
      return false;
  }

  public static boolean isPOITile( byte type ) {
    return type == iwMapsConstants.MAPTYPE_POI;
  }

  
	
	public iwBitmap getBitmap() {
    return mTileBitmap;
  }
	
	public iwPoint getPosition() {
		return mDrawPoint;
	}
	
	/**
	 * The field is set to null after the data is freed, so a second call, or finalize after an
	 * explicit free, does nothing.
	 */
	public void freeBitmap() {
		if ( mTileBitmap != null ) {
			mTileBitmap.freeData();
			mTileBitmap = null;
		}
	}
	
	protected void finalize()
	{
		freeBitmap();
	}
	
	public byte getType() {
		return mType;
	}
	
	public void setBitmap( iwBitmap bmp ) {
		mTileBitmap = bmp;
	}
		
	/**
	 * The coordinates are copied into the existing mDrawPoint, so the caller's point is not kept
	 * and getPosition keeps returning the same object.
	 */
	public void setPosition( iwPoint pos ) {
		mDrawPoint.mX = pos.mX;
		mDrawPoint.mY = pos.mY;
	}
	
	public void setType( byte type ) {
		mType = type;
	}
		
	public DownloadInfo getTileInfo() {
		return mTileInfo;
	}
		
	public byte getLevel() {
		return mLevel;
	}
	
	public void setLevel( byte l ) {
		mLevel = l;
	}
	
	public iwPoint getGridPosition() {
		return mGridPosition;
	}
	
	public String toString() {
		return "Typ/Lev/Grid/Draw:"+mType+"/"+mLevel+"/"+mGridPosition.toString()+"/"+mDrawPoint.toString();
	}
	
	/**
	 * The count is increased before it is returned, so the first call on a new tile returns 1.
	 */
	public int incLoadError(){
	  m_loaderror++;
	  return m_loaderror;
	}

	
	public String getQuadKey() {
		return mQuadKey;
	}
		
}
