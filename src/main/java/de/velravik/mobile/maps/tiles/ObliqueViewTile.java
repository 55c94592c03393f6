/*
 * Oblique-view tile identified by a small grid position, zoom level, view direction and the
 * whole-number part of a camera latitude and longitude. set fills all of these plus altitude, but
 * altitude is not part of the ID. encode packs the fields into 64 bits, and decode unpacks them
 * field by field in the reverse order. From the lowest bit up, the layout is: X (5 bits), Y (5),
 * level (5), direction (2), longitude (sign plus 20 bits), latitude (sign plus 20 bits), two
 * unused bits and the type (3). That puts the type at bits 61 to 63, where MapTile.decodeType
 * reads it.
 */
package de.velravik.mobile.maps.tiles;

import de.velravik.mobile.maps.utils.ObliqueCamera;

public class ObliqueViewTile extends MapTile {

  //Component sizes
  static final int cBitsForGridComp = 5;
  static final int cBitsForLevel = 5;
  static final int cBitsForDirection = 2;
  static final int cBitsForLongitude = 21;
  static final int cBitsUnused = 2;
  
  //Bit shift offsets
  static final int cBitShiftForLevel = (2 * cBitsForGridComp);
  static final int cBitShiftForDirection = (cBitShiftForLevel + cBitsForLevel);
  static final int cBitShiftForComponentX = cBitsForGridComp;
  
  //Masks
  static final long cComponentMask = (1L << cBitsForGridComp) - 1L;
  static final long cLevelMask = (1L << cBitsForLevel) - 1L;
  static final long cDirectionMask = (1L << cBitsForDirection) - 1L;
  /**
   * The mask spans 21 bits: one sign bit plus 20 value bits. Shifting it right by one gives the
   * 20-bit value mask used for latitude and longitude.
   */
  static final long cCamCompMask = (1L << cBitsForLongitude) - 1L;

  private ObliqueCamera mObliqueCam = new ObliqueCamera();
  private byte mDirection;
  
  public void project() {
  }
  
  public void set(int x, int y, byte level, byte type, byte direction, float latitude, float longitude,float altitude)
  {
    mGridPosition.mX = x;
    mGridPosition.mY = y;
    mLevel = level;
    mType = type;
    mDirection = direction;
    mObliqueCam.mLatitude = latitude;
    mObliqueCam.mLongitude = longitude;
    mObliqueCam.mAltitude = altitude;
  }
  
  /**
   * Only grid X and Y name the file. Tiles that differ only in level, direction or camera get the
   * same name, for example "3_7".
   */
  public String getFilename(){
    StringBuffer path = new StringBuffer();
    path.append(mGridPosition.mX);
    path.append("_");
    path.append(mGridPosition.mY);
    return path.toString();
  }
  
  public long getID(){
    return encode();
  }
  
  public void setID(long id){
    decode(id);
  }
  
  /**
   * The ID is built from the top field down. Each step ORs in a field and then shifts left by the
   * width of the next field, so X ends up in the lowest five bits.
   */
  private long encode(){
    long id = 0L;
    long tmp;
    
    //Type, followed by the unused bits and the latitude sign bit
    tmp = ((long)mType & cTypeMask);
    id = ((id | tmp) << cBitsUnused) << 1;
    
    //Latitude: 1 sign bit + 20 value bits
    float lat = mObliqueCam.mLatitude;
    if(lat < 0) {
      id |= 1L;
      lat *= -1.0;
    }
    
    id = id << (cBitsForLongitude - 1);
    // Casting to long drops the fraction, and the mask keeps 20 bits. A latitude of -48.7
    // therefore sets the sign bit and stores 48, which decodes to -48.0.
    tmp = ((long) lat & (cCamCompMask >> 1));
    id = (id | tmp) << 1;
    
    //Longitude: 1 sign bit + 20 value bits
    float lng = mObliqueCam.mLongitude;
    if(lng < 0) {
      id |= 1L;
      lng *= -1.0;
    }
    
    id = id << (cBitsForLongitude - 1);
    tmp = ((long) lng & (cCamCompMask >> 1));
    id = (id | tmp) << cBitsForDirection;

    //Direction
    id = id | (((long)mDirection) & cDirectionMask); 
    id = id << cBitsForLevel;
    
    //Level
    id = id | (((long)mLevel) & cLevelMask); 
    id = id << cBitsForGridComp;
    
    //Y
    id = id | (((long)mGridPosition.mY) & cComponentMask); 
    id = id << cBitsForGridComp;
    
    //X
    id = id | (((long)mGridPosition.mX) & cComponentMask); 
    
    return id;
  }
  
  /**
   * decode leaves mAltitude untouched, so a decoded tile keeps whatever altitude it had before.
   */
  private void decode( long id )
  {
    long signbit;
    long tmp = id;
    
    mGridPosition.mX = (int) (tmp & cComponentMask);
    tmp = tmp >> cBitsForGridComp;
    
    mGridPosition.mY = (int) (tmp & cComponentMask);
    tmp = tmp >> cBitsForGridComp;   
      
    mLevel = (byte) (tmp & cLevelMask);
    tmp = tmp >> cBitsForLevel;
    
    mDirection = (byte) (tmp & cDirectionMask);
    tmp = tmp >> cBitsForDirection;
    
    //Longitude
    mObliqueCam.mLongitude = (float) (tmp & (cCamCompMask >> 1));
    tmp = tmp >> (cBitsForLongitude - 1);
    
    signbit = tmp & 1L;
    if( signbit > 0L )
      mObliqueCam.mLongitude *= -1.0;
    tmp = tmp >> 1;
    
    //Latitude
    mObliqueCam.mLatitude = (float) (tmp & (cCamCompMask >> 1));
    tmp = tmp >> (cBitsForLongitude - 1);
    
    signbit = tmp & 1L;
    if( signbit > 0L )
      mObliqueCam.mLatitude *= -1.0;
    tmp = tmp >> 1;    
    
    //Type
    tmp = tmp >> cBitsUnused;
    mType = (byte) (tmp & cTypeMask);
  }
  
  /**
   * Two tiles are equal only if they are the same class and match on type, level, direction, grid
   * position and camera. Camera equality is whatever ObliqueCamera.equals checks.
   */
  public boolean equals( Object compareTo ) {

    boolean bRet = false;
    
    if( compareTo == null )
      return bRet;
    
    if( compareTo == this )
    {
      bRet = true;
    }
    else if ( compareTo.getClass().equals(this.getClass()))
    {
      // really compare the content
      ObliqueViewTile pnt = (ObliqueViewTile)compareTo;
      bRet = pnt.mType != mType || pnt.mLevel != mLevel || pnt.mDirection != mDirection || !pnt.mGridPosition.equals(mGridPosition) || !pnt.mObliqueCam.equals(mObliqueCam) ? false : true;
    }
    
    return bRet;
  }

}
