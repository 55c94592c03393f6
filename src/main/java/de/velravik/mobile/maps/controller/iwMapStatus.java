/*
 * Holds the viewing state of a tiled map screen and converts between screen pixels and map meters.
 * The constructor derives a tile grid two tiles larger than the view in each direction. Every zoom
 * change runs through calcZoomLevelInMeter, which clamps the level to the limits set by
 * setupMapType and then recomputes tile edge length, meters per pixel and the frame size in pixels
 * and meters. The conversions read the shared mCenterMap, mMeterPerPixel and mOriginMap.
 * calcScreenOriginInMapCoordinates rewrites mOriginMap from the center, so the screen-to-map and
 * LCC-to-screen paths refresh it before they use it.
 */
package de.velravik.mobile.maps.controller;

import de.velravik.android.maps.graphics.MapViewImpl;
import de.velravik.android.maps.routing.RouteDescription;
import de.velravik.mobile.maps.constants.iwMapsConstants;
import de.velravik.mobile.maps.tiles.IMapTile;
import de.velravik.mobile.maps.utils.Point;
import de.velravik.mobile.maps.utils.Size;
import de.velravik.mobile.maps.utils.iwPoint;
import de.velravik.mobile.maps.utils.iwPointF;

public class iwMapStatus implements iwMapsConstants{
    private Size mMapSize = new Size();
    private Size mMapSizeMeters = new Size();
    private Point<Integer> mCenterOfMap = new Point<Integer>();
    private Point<Float> mCenterOfTileFrame = new Point<Float>();

    public int mHeight;

    public int mWidth;

    public int mNoOfTilesY;
    public int mNoOfTilesX;

    /**
     * Pixel bounds of the tile frame, set only in the constructor: for a 480 px wide view, 3 tiles
     * cover 768 px, giving -288 and 512.
     */
    private iwPoint mXBorders;
    private iwPoint mYBorders;

    public iwPointF mCenterMap;
    public iwPoint mOriginScreen;
    public iwPoint mLastOriginScreen;
    private iwPointF mOriginMap;
    /**
     * Meters per screen pixel on each axis, equal to the tile edge length divided by 256; it is
     * changed in place by set.
     */
    public iwPointF mMeterPerPixel;
    private iwPointF mLastMeterPerPixel;
    public RouteDescription mActRoute;
    private int mZoomLevel;
    private int mLastZoomLevel;
    private float mLastZoomLevelInMeter;
    /**
     * Despite the name, this holds the edge length of one tile in meters at the current level.
     */
    public float mZoomLevelInMeter;
    public int mMapType;
    public String mTxtMapType;
    public String mImageFormat;
    private boolean mEnableRoute;
    private boolean mShowWaypoints;
    private String mRouteName;
    private String mRouteHostIP;
    public int mRouteType;
    public int mSpeedProfileType;

    public static final int mTileWidth = 256;
    public static final int mTileHeight = 256;

    public int mMaxZoomOutLevel;
    public int mMaxZoomInLevel;

    static final int mEarthRadius = 6378137;

    /**
     * Base for oblique tile sizes: 1638400 m at level 0, halved per level.
     */
    static final int mMapConstant = 8192 * 200;

    public iwMapStatus(int width, int height)
    {
        mHeight = height;
        mWidth  = width;
        // Integer division plus two: a 480 px width gives 480/256 = 1, so the frame is 3 tiles
        // wide.
        mNoOfTilesY = (mHeight / mTileHeight) +2;
        mNoOfTilesX = (mWidth / mTileWidth) +2;

        mXBorders = new iwPoint(mWidth- (mNoOfTilesX * mTileWidth), (mNoOfTilesX - 1) * mTileWidth);
        mYBorders = new iwPoint(mHeight-(mNoOfTilesY * mTileHeight), (mNoOfTilesY -1) * mTileHeight);

        mCenterMap     = new iwPointF(0f, 0f);
        mOriginScreen     =  new iwPoint(0, 0);
        mLastOriginScreen =  new iwPoint(0, 0);
        mOriginMap     =  new iwPointF(0f, 0f);
        mMeterPerPixel =  new iwPointF(0f, 0f);
        mLastMeterPerPixel =  new iwPointF(0f, 0f);
        mActRoute      = new RouteDescription();
        mActRoute.mDescription = null;
        mZoomLevel     = 8;
        mLastZoomLevel = mZoomLevel;
        mImageFormat   = "png";
        mEnableRoute   = false;
        mShowWaypoints = false;
        // Must run after the zoom level is set: setupMapType ends in calcZoomLevelInMeter, which
        // clamps level 8 to the new limits and fills meters per pixel and the map sizes.
        setupMapType(MAPTYPE_ROADMAP); 
        mRouteName     = "";
        mSpeedProfileType = 0;
        mRouteType        = 0;
    }

    public boolean zoomIn()
    {
        boolean retVal = false;

        // The previous level and scale are saved even when clamping leaves the level unchanged.
        setLastZoomLevel();

        int zoomLevelTmp = mZoomLevel + 1;

        calcZoomLevelInMeter(zoomLevelTmp);

        // Clamping may hold the level, so this returns true only when the requested level was
        // reached; at the maximum it returns false.
        if(zoomLevelTmp == mZoomLevel)
        {
            retVal = true;
        }

        return retVal;
    }

    public boolean zoomToLevel(int zoomLevel)
    {
        boolean retVal = false;

        setLastZoomLevel();
        calcZoomLevelInMeter(zoomLevel);

        if(zoomLevel == mZoomLevel)
        {
            retVal = true;
        }

        return retVal;
    }

    public boolean zoomOut()
    {
        boolean retVal = false;

        setLastZoomLevel();

        int zoomLevelTmp = mZoomLevel - 1;

        calcZoomLevelInMeter(zoomLevelTmp);

        if(zoomLevelTmp == mZoomLevel)
        {
            retVal = true;
        }

        return retVal;
    }

    public void setZoomLevel(int zoomLevel)
    {
        setLastZoomLevel();

        mZoomLevel = zoomLevel;

        // Unlike zoomToLevel, this reports nothing, and the clamped level can differ from the
        // argument.
        calcZoomLevelInMeter();
    }

    public int getZoomLevel()
    {
        return mZoomLevel;
    }
    
    public long getBingMapSize()
    {
    	// a long, since 256 << 23 exceeds the int range
    	return 256L << getZoomLevel();
    }

    private void setLastZoomLevel()
    {
        // The fields are copied rather than the reference, because mMeterPerPixel is later changed
        // in place by set and would otherwise overwrite the saved value.
        mLastZoomLevel = mZoomLevel;
        mLastZoomLevelInMeter = mZoomLevelInMeter;
        mLastMeterPerPixel.mX = mMeterPerPixel.mX;
        mLastMeterPerPixel.mY = mMeterPerPixel.mY;
    }

    public int getLastZoomLevel()
    {
        return mLastZoomLevel;
    }       

    public float getZoomLevelInMeter()
    {
        return mZoomLevelInMeter;
    }

    public float getLastZoomLevelInMeter()
    {
        return mLastZoomLevelInMeter;
    }       

    public void setRouteName(String name)
    {
        mRouteName = name;
    }

    public String getRouteName()
    {
        return mRouteName;
    }     

    public void setRouteHostIP(String ip)
    {
        mRouteHostIP = ip;
    }
    public String getRouteHostIP()
    {
        return mRouteHostIP;
    }        

    private void calcZoomLevelInMeter(int zoomLevel)
    {       
        mZoomLevel = zoomLevel;

        calcZoomLevelInMeter();
    }    

    private void calcZoomLevelInMeter()
    {
        // Sicherstellen das wir nicht 'aus der Reihe' tanzen
        mZoomLevel = Math.min(mZoomLevel, mMaxZoomInLevel);
        // Applied after the min, the lower limit wins if the two limits cross; limits of 0 and 0
        // pin every level to 0.
        mZoomLevel = Math.max(mZoomLevel, mMaxZoomOutLevel);

        // Tile edge length at the clamped level, for example about 156543 m at level 8 in regular
        // mode.
        mZoomLevelInMeter = getTileEdgeLengthMeters(mZoomLevel);
        
        // Take all 256 pixels in 1 tile into account
	mMeterPerPixel.set(mZoomLevelInMeter / mTileWidth, mZoomLevelInMeter / mTileHeight);
	
        // The pixel size does not depend on zoom, but it is refreshed here together with the meter
        // size.
        updateMapSize();
        updateMapSizeMeters();
    }

    /**
     * This method calculates the length of one edge of a tile for the 
     * current map projection
     * @param zoomLevel
     * @return Length of one edge of a tile in meters 
     */
    public final float getTileEdgeLengthMeters(int zoomLevel) {
    	float lengthOfTileEdge;
    	if (isObliqueMode()) {
    		// Calculate oblique mode
    		int meterPerTile = 0;
    		if (zoomLevel <= 13) {
    			// Integer division gives 1638400 / 8192 = 200 m per tile at level 13.
    			meterPerTile = mMapConstant / (1 << zoomLevel);
    		} else if (zoomLevel == 14) {
    			meterPerTile = 120;
    		} else if (zoomLevel == 15) {
    			meterPerTile = 80;
    		} else if (zoomLevel == 16) {
    			meterPerTile = 43;
    		}
    		// A level above 16 matches no branch and yields 0.
    		lengthOfTileEdge = meterPerTile;
    	} else {
    		// Calculate regular map mode: ground resolution per pixel times tile width
    		double M_2PI = Math.PI * 2;
    		double mapWidth = 256.0 * Math.pow(2.0, zoomLevel);
    		double groundResolution = M_2PI * mEarthRadius / mapWidth;
    		// This reduces to 2π·R / 2^zoom: about 40075017 m at level 0 and 156543 m at level 8,
    		// which is 611.5 m per pixel.
    		lengthOfTileEdge = (float)(256.0 * groundResolution);
    		
    	}

    	return lengthOfTileEdge;
    }    

    public void setupMapType(byte mapType)
    {
        mMapType = mapType;
        if(mMapType == MAPTYPE_ROADMAP)
        {
            mTxtMapType  = "roadmap";
            mImageFormat = "png";
        }
        else
            if(mMapType == MAPTYPE_AIR)
            {
                mTxtMapType  = "air";
                mImageFormat = "png";
            }
            else
                if(mMapType == MAPTYPE_HYBRID)
                {
                    mTxtMapType  = "hybrid";
                    mImageFormat = "png";
                }
                else
                    if(mMapType == MAPTYPE_OBLIQUE)
                    {
                        mTxtMapType  = "oblique";
                        mImageFormat = "png";                        
                    }
                    else
                    {
                        // An unknown type gets the roadmap text, but mMapType keeps the raw value.
                        // As a result, isObliqueMode and isRegularMapMode both return false, and
                        // the configuration is asked with that value.
                        mTxtMapType  = "roadmap";
                        mImageFormat = "png";
                    }

        // Oblique mode uses fixed zoom level limits; other map types read them
        // from the app configuration
        if (mMapType == MAPTYPE_OBLIQUE){
            mMaxZoomOutLevel = 15;
            mMaxZoomInLevel  = 16;
        }else{
            if (MSConfManager.getInstance() != null) {
                int[] zoomlevels = MSConfManager.getInstance().getMinMaxZoomLevelsForMapType((byte) mMapType);
                // When the configuration returns null, the previous limits stay. On the
                // constructor's first call both are still 0, so clamping sets the zoom level to 0.
                if (zoomlevels != null) {
                    mMaxZoomOutLevel = zoomlevels[0];
                    mMaxZoomInLevel  = zoomlevels[1];
                }
            } else {
            	// Fallback limits when no configuration is available
            	mMaxZoomOutLevel = 1;
                mMaxZoomInLevel  = 23;
            }
        }

        // Recomputed because the limits may have changed, and oblique mode also changes the tile
        // edge formula.
        calcZoomLevelInMeter();
    }     

    public iwPointF calcMapCoordinate(iwPoint screenCoordinate)
    {
        // Offset von einem wichtigen Referenzpunkte ( OriginScreen )
        calcScreenOriginInMapCoordinates(screenCoordinate);

        iwPointF newMapCoordinate = new iwPointF();
        // Screen y grows downward while map y grows upward, so the pixel offset is subtracted from
        // the top-left origin.
        newMapCoordinate.set(mOriginMap.mX + (screenCoordinate.mX * mMeterPerPixel.mX),  
                mOriginMap.mY - (screenCoordinate.mY * mMeterPerPixel.mY));

        return newMapCoordinate;
    }  

    public void calcScreenOriginInMapCoordinates(iwPoint screenCoordinate)
    {
        // The top-left corner in map meters: half of the padded view size in pixels, scaled by
        // meters per pixel, to the left of and above mCenterMap.
        mOriginMap.set(mCenterMap.mX - ( mWidth  -MapViewImpl.VIEW_PADDING_X) / 2 * mMeterPerPixel.mX,  
                mCenterMap.mY + ( mHeight -MapViewImpl.VIEW_PADDING_Y) / 2 * mMeterPerPixel.mY);
    }

    public iwPoint calcScreenCoordinate(iwPointF mapCoordinate)
    {
        iwPoint newScreenCoordinate = new iwPoint();

        // No origin offset is applied, so the result is the map coordinate measured in pixels from
        // the map's zero point, truncated toward zero.
        newScreenCoordinate.set((int)(mapCoordinate.mX / mMeterPerPixel.mX),
                (int)(mapCoordinate.mY / mMeterPerPixel.mY));

        return newScreenCoordinate;
    } 

    public iwPoint calcScreenCoordinate(float mapCoordinateX, float mapCoordinateY)
    {
        iwPoint newScreenCoordinate = new iwPoint();

        newScreenCoordinate.set((int)(mapCoordinateX / mMeterPerPixel.mX),
                (int)(mapCoordinateY / mMeterPerPixel.mY));

        return newScreenCoordinate;
    } 
    
    public iwPoint calcScreenCoordinate(double mapCoordinateX, double mapCoordinateY)
    {
        iwPoint newScreenCoordinate = new iwPoint();

        newScreenCoordinate.set((int)(mapCoordinateX / mMeterPerPixel.mX),
                                (int)(mapCoordinateY / mMeterPerPixel.mY));

        return newScreenCoordinate;
    } 

    public iwPointF calcOffsetInMeter(iwPoint screenPixelOffset)
    {
        iwPointF offsetMeter = new iwPointF();

        // A pixel delta is scaled per axis without flipping y, so a downward pixel offset gives a
        // positive y in meters.
        offsetMeter.set(screenPixelOffset.mX * mMeterPerPixel.mX, screenPixelOffset.mY * mMeterPerPixel.mY);

        return offsetMeter;
    }      

    public boolean isMaxZoomIn() {
        return mZoomLevel >= mMaxZoomInLevel;
    }

    public boolean isMaxZoomOut() {
        return mZoomLevel <= mMaxZoomOutLevel;
    }

    /**
     * Update the map state when the window size is changed
     * @param w
     * @param h
     */
    public void setViewSize(int w, int h) {
        // set the field
        mWidth  = w;
        mHeight = h;
        
        // update the depended fields
        mNoOfTilesX  = (w / mTileWidth) + 2;
        mNoOfTilesY  = (h / mTileHeight) + 2;
        
        updateMapSize();
        updateMapSizeMeters();
    }
    
    /**
     * Return the size (num tiles * tile edge pixels) of map on the screen
     * @return
     */
    public Size getMapSize() {
        // Returns the live object, whose fields change in place on the next resize.
        return mMapSize;
    }
    
    /**
     * Return the size in meters of map on the screen
     * @return
     */
    public Size getMapSizeMeters() {
    	return mMapSizeMeters;
    }

    private void updateMapSize() {
        mMapSize.width  = mNoOfTilesX * mTileWidth;
        mMapSize.height = mNoOfTilesY * mTileHeight;
        
        // Integer halves of the frame: 3 by 4 tiles gives 768 by 1024 px and a center of 384, 512.
        mCenterOfMap.set(mMapSize.width/2, mMapSize.height/2);
    }
    
    private void updateMapSizeMeters() {
        // Tile count times edge length, truncated to whole meters.
        mMapSizeMeters.width  = (int) (mNoOfTilesX * mZoomLevelInMeter);
        mMapSizeMeters.height = (int) (mNoOfTilesY * mZoomLevelInMeter);
    }

    /**
     * Return the position of the cross hair in the map.
     * @note the current implementation expects the cross hair at the center of the map
     */
    public final Point<Integer> getCenterOfMap() {
        return mCenterOfMap;
    }
    
    public final boolean isObliqueMode() {
    	return MAPTYPE_OBLIQUE == mMapType;
    }
    
    public final boolean isRegularMapMode() {
    	return (MAPTYPE_ROADMAP == mMapType ||
    			MAPTYPE_AIR == mMapType ||
    			MAPTYPE_HYBRID == mMapType);
    }

    public final void enableRoute(boolean enable, boolean showWaypoints) {
        mEnableRoute = enable;
        mShowWaypoints = showWaypoints;
    }
    
    public final boolean isRouteEnabled() {
        return mEnableRoute;
    }
    
    public final boolean isWaypointEnabled() {
        return mShowWaypoints;
    }
    
    public void calcTileCenter(IMapTile tile, Point<Float> centerOut) {
    	iwPoint tilePos = tile.getGridPosition();
    	
    	// Half the tile count per axis: level 8 has 256 tiles, so comp is 128; at level 0,
    	// (int)1/2 is 0.
    	int comp = (int)Math.pow(2, getZoomLevel())/2;
    	centerOut.x = (tilePos.mX + 0.5f - comp) * mZoomLevelInMeter;
    	// Y is negated so that rows going down map to decreasing meters; tile (128, 128) at level
    	// 8 gets the center 78271.5, -78271.5 m.
    	centerOut.y = (tilePos.mY + 0.5f - comp) * - mZoomLevelInMeter;
    }
    
    public void setCenterOfTileFrame(Point<Float> center) {
    	mCenterOfTileFrame.x = center.x;
    	mCenterOfTileFrame.y = center.y;
    }
    
    public Point<Float> getCenterOfTileFrame() {
    	return mCenterOfTileFrame;
    }
    
    public void setMapOrigin(float x, float y) {
    	mOriginMap.mX = x;
    	mOriginMap.mY = y;
    }
    
    public iwPointF getMapOrigin() {
    	return mOriginMap;
    }
    
    public Point<Integer> convertLCC2Screen (float LCCx, float LCCy) {
    	Point<Integer> res = new Point<Integer>();
    	// Refreshes mOriginMap from the current center before measuring from it; this is the
    	// inverse of calcMapCoordinate up to truncation.
    	calcScreenOriginInMapCoordinates(null);
    	res.x = (int)((LCCx - mOriginMap.mX) / mMeterPerPixel.mX);
    	res.y = (int)((mOriginMap.mY - LCCy) / mMeterPerPixel.mY);
		return res;
    }
    
    public Point<Integer> convertLCC2Screen (float LCCx, float LCCy, iwPointF origin, iwPointF meterPerPixel) {
    	Point<Integer> res = new Point<Integer>();
    	// Uses only the passed origin and scale, and changes no state.
    	res.x = (int)((LCCx - origin.mX) / meterPerPixel.mX);
    	res.y = (int)((origin.mY - LCCy) / meterPerPixel.mY);
		return res;
    }
    
    public boolean isPointWithinRangeAroundCenter(Point<Float> point, float percentrange) {
		// The point's offset from the map's center coordinates is compared with the map's size.
    	boolean ret;
    	// Updates mOriginMap as a side effect; the test below reads mCenterMap and mMapSizeMeters.
    	calcScreenOriginInMapCoordinates(null);
    	// Offset from the centre as a percentage of the frame width, e.g. 75000 m right of
    	// centre in a 300000 m frame gives 25. With a zero-size frame the float division gives NaN
    	// or infinity rather than throwing.
    	float percent = (point.x.floatValue() - mCenterMap.mX) * 100 / mMapSizeMeters.width;
    	// The bound is inclusive, so exactly percentrange passes; a NaN percentage fails both
    	// comparisons and so counts as in range.
    	if ((percent < 0 && -percent > percentrange)
    			||
    		(percent > 0 && percent > percentrange)) {
    		ret = false;
    	}
    	else {
    		// The same test on y against the frame height, reached only if x passed.
    		percent = (point.y.floatValue() - mCenterMap.mY) * 100 / mMapSizeMeters.height;
    		if ((percent < 0 && -percent > percentrange)
    				||
    			(percent > 0 && percent > percentrange)) {
    				ret = false;
    		}
    		else {
    			ret = true;
    		}
    	}
	return ret;
	}

}
