package de.velravik.android.maps.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import de.velravik.android.maps.MapView;
import de.velravik.android.maps.animation.SlidingAnimation;
import de.velravik.android.maps.animation.SlidingAnimationListener;
import de.velravik.android.maps.animation.ZoomingAnimation;
import de.velravik.android.maps.animation.ZoomingAnimationListener;
import de.velravik.android.maps.routing.RoutePoints;
import de.velravik.android.maps.utils.iwBitmapAndroid;
import de.velravik.mobile.maps.constants.iwMapsConstants;
import de.velravik.mobile.maps.controller.MapViewCamera;
import de.velravik.mobile.maps.controller.VisibleTilesManager;
import de.velravik.mobile.maps.controller.iwMapStatus;
import de.velravik.mobile.maps.controller.iwTileController;
import de.velravik.mobile.maps.poi.POICategorySelector;
import de.velravik.mobile.maps.poi.POIContainer;
import de.velravik.mobile.maps.poi.POIRenderer;
import de.velravik.mobile.maps.tiles.IMapTile;
import de.velravik.mobile.maps.tiles.MapTile;
import de.velravik.mobile.maps.utils.CentralProjection;
import de.velravik.mobile.maps.utils.Point;
import de.velravik.mobile.maps.utils.Size;
import de.velravik.mobile.maps.utils.iwPoint;
import de.velravik.mobile.maps.utils.iwPointF;

import java.util.Collection;
import java.util.Vector;

/**
 * 
 * This takes care of the map data visualization.<br/>
 * You need a reference of {@link iwTileController} for fetching map tile image data<br/>
 * and {@link iwMapStatus} for among others map measurement units<br/>  
 * 
 */
@SuppressWarnings("deprecation")
public class MapRenderingEngine extends Drawable implements ZoomingAnimationListener,
		SlidingAnimationListener {
	
	// ================================================================================
	// CONSTANTS 
	// ================================================================================
	
	/// Log key
	private final static String LOG_TAG = "MapRenderingEngine";
	
	/** Follow GPS position (Non-zoom mode)*/
	public static final int GPS_FOLLOW_ONE = 1;
	/** Follow GPS position (Zoom to next waypoint mode) */
	public static final int GPS_FOLLOW_TWO = 2;
	
	public static final byte ANIMATION_TYPE_SLIDING 	= 0;
	public static final byte ANIMATION_TYPE_ZOOMING 	= 1;
	public static final byte ANIMATION_TYPE_NOANIM 	= -1;	

	// ================================================================================
	// DATA MEMBERS 
	// ================================================================================
	
    /// Some messages
    private String                  mMsg = new String();
    
    ///  mTileMngr responsible for fileNames, fetchThread, tiles cache etc.
    private iwTileController        mTileMngr;
    /// for Invalidate/Refresh thru map view
    private MapView                 mMapViewI;
    /// Tool for managing current map status
    public iwMapStatus               mMapStatus;

    /// the POIs rendering unit is here
    private POIRenderer				mPOIRenderer;

    ///  Animation player for sliding
    private SlidingAnimation        mSlidingAnimation = new SlidingAnimation(this);
    ///  Animation player for zooming
    private ZoomingAnimation        mZoomingAnimation = new ZoomingAnimation(this);
    ///  A reminder of last and current Transformation.<br>Is there only for precise zooming animation
    private Transformation          mTransformation   = new Transformation();
    private byte mAnimationType = ANIMATION_TYPE_NOANIM;
    
    private Paint                   mBitmapPaint;
    private Paint                   mGridPainter;
    private Paint                   mRoutePainter;
    private Paint                   mFramePainter;

    /** @note: This is the object for drawing POI icons onto map */
    private Paint                   mPOIPaint;

    private Paint					m_GpsPaint;
    private Paint					m_GpsPaintEdge;
    private Paint					mCompassPainter;  

    private Paint					mAirLineDestPainter    = null;
    private Paint					mAirLineNextStepPainter    = null;
    private WayPointImage			mImageWayPointNext	   = null;
    private WayPointImage			mImageWayPointNormal   = null;
    
	private int[] mViewTopLeft   = new int[2];
	private int[] mViewSize      = new int[2];
	private int[] mRealViewSize  = new int[2];
	
	int[] mCamCenterWO = new int[2];

	private int[] mPosTemp       = new int[2];
	private int[] mPosTemp2      = new int[2];
	
	private float[] mPosFTemp    = new float[2];
	
	private float[] mMatrixTmp   = new float[9];

	private Point<Float> mSlidingTranslation = new Point<Float>(0.f, 0.f);
	
	/// Map camera for calculation the visible region
	public MapViewCamera            mMapCam;
	
	private VisibleTilesManager		mVisTiles;
	private Collection<Long>        mLastVisTileIDs = null;

	private int                     mZoomFrom;
	
	private boolean drawPOIs = false;

	private boolean					mDrawGpsPosition = false;
	private int 					mFollowGpsPosition = 0;
	
	private Point<Integer>			mGpsPosition = new Point<Integer>(0,0);
	
	private float					mGpsDirection = -1.0f;

	private float					mGpsPrecision = -1.0f;
	
	private boolean					mWasSlide = false;
	
	private float					mAzimuth;
	private float					mAzimuthDeg;	
	private int						mMagneticAccuracy;
	private float					mDeviceRotation;

    /// PI
    private final double            mPI = 3.14159265358979323846;

    /// Degrees to radians factor
    private final double            mPI_OVER_180 = 0.017453292519943295;

	///  Image for a way point
	private final static String     WAY_POINT_NORMAL_IMAGE   = "waypoint_normal";
	private final static String     WAY_POINT_NEXT_IMAGE	 = "waypoint_next";
	
	/// Screen positions and numbers of the drawn waypoints
	private Vector<WayPointInfo> mWaypoints = null;
	
	private Vector<HeadingData> headings = null;

	private boolean				mCompassEnabled    = false;
	private boolean mRotateMapEnabled = false;
	
	private iwPointF mOriginForZoomingAnimation = null;
	private iwPointF mMeterPerPixelForZoomingAnimation = null;
	
	private float mScaleFactor = 1.0f;
	private Point<Float> mScaleFocusPoint = null;
	private iwPointF mPivotPointF = new iwPointF();
	

	/**
	 * Creates a map rendering engine instance
	 * 
	 * @param mapViewI Aim view
	 * @param tm TilesManager responsible for fileNames, fetchThread, tiles cache etc.
	 * @param mapstatus Tool for managing current map status
	 * @param pois POIs container (this engine is responsible for the drawing POIs on map)
	 * @param poiSelector this engine is also responsible for checking what POIs will be visible on map
	 */
	public MapRenderingEngine(MapView mapViewI,
			iwTileController tm,
			iwMapStatus mapstatus,
			POIContainer pois,
			POICategorySelector poiSelector) {

		super();

		mTileMngr = tm;
		mMapViewI = mapViewI;
		mMapStatus = mapstatus;
		
		mWaypoints = new Vector<WayPointInfo>();
		
		mPOIRenderer = new POIRenderer( mMapStatus, pois );

		assert(null != mTileMngr) : "TilesManager is null!";
		assert(null != mMapViewI) : "MapView is null!";
		assert(null != mMapStatus) : "MapStatus is null!";
 
		// ========== TEMP ==========
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mBitmapPaint.setAlpha(255);

		mPOIPaint    = new Paint(Paint.DITHER_FLAG);

		mGridPainter = new Paint();

		mRoutePainter = new Paint();
		mRoutePainter.setAlpha(150);

		mFramePainter = new Paint();
		mFramePainter.setStyle(Paint.Style.STROKE);
		mFramePainter.setColor(Color.WHITE);
		mFramePainter.setStrokeWidth(2.0f);
		
        m_GpsPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_GpsPaint.setColor(0xff4400cc);
        m_GpsPaint.setStyle(Paint.Style.FILL);

        m_GpsPaintEdge  = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_GpsPaintEdge.setColor(0xff2200aa);
        m_GpsPaintEdge.setStyle(Paint.Style.STROKE);
        m_GpsPaintEdge.setStrokeWidth(2.0f);
        
        mCompassPainter      = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCompassPainter.setColor(0xff0000ff);
        mCompassPainter.setAlpha(50);
        mCompassPainter.setStyle(Paint.Style.FILL);
        
        mAirLineDestPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAirLineDestPainter.setColor( Color.GREEN );
        mAirLineDestPainter.setStrokeWidth((float) 5.0);
        mAirLineDestPainter.setAlpha( 70 );

        mAirLineNextStepPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAirLineNextStepPainter.setColor( Color.RED );
        mAirLineNextStepPainter.setStrokeWidth((float) 5.0);
        mAirLineNextStepPainter.setAlpha( 70 );
                
		// ===========================================================

		// prepare map camera
		mMapCam = new MapViewCamera(mMapStatus);

		// center camera center
		mMapCam.setCenterMC( mMapStatus.mCenterMap.mX, mMapStatus.mCenterMap.mY );
		
		// set camera also in tile manager
		mTileMngr.setMapCamera( mMapCam );

		// create visible tile manager
		mVisTiles = new VisibleTilesManager();

		mVisTiles.setCamera( mMapCam );
		mVisTiles.setMapStatus( mMapStatus );
		mVisTiles.setObliqueDataController( mTileMngr.getObliqueDataController() );
		mVisTiles.setPOISelectionManager( poiSelector );
		mVisTiles.setCache( mTileMngr.getMapCache() );
	}

	/**
	 * Tile calculation needs to know the correct size of view 
	 * 
	 * @param x Left point of map's view
	 * @param y Top point of map's view
	 * @param width Map's view width
	 * @param height Map's view height
	 * @param realWidth : Real map's view width
	 * @param realHeight : Real map's view height
	 */
	public void setViewParams(int x, int y, int width, int height, int realWidth, int realHeight) {
		
		mViewTopLeft[0] = x;
		mViewTopLeft[1] = y;
		mViewSize[0] = width;
		mViewSize[1] = height;
		mRealViewSize[0] = realWidth;
		mRealViewSize[1] = realHeight;

		// ...and forward to camera
		mMapCam.setViewSize( width, height );
	}
    // This gets the Resource id from its name. Saves apps from
    // having to include an R.java file.
    public static int getResourseIdByName(String packageName, String className, String name) {
        int id = 0;
        try {
            // Resource classes are looked up by the part after '$', for example R$drawable. On any
            // lookup failure the trace is printed and 0 is returned.
            Class[] classes = Class.forName(packageName + ".R").getClasses();
            Class desireClass = null;
 
            for(int i = 0; i < classes.length; ++i){
                if(classes[i].getName().split("\\$")[1].equals(className)) {
                    desireClass = classes[i];
                    break;
                }
            }
 
            if(desireClass != null)
                id = desireClass.getField(name).getInt(desireClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
 
        return id;
    }

	/**
	 * {@inheritDoc}<br/>
	 * This is the main, high-frequently called method of the package<br/>
	 * Drawing upthe map needs such steps:<br/>
	 *
	 *	1. {@link MapViewCamera#updateViewParams()}<br/>
	 *	2. {@link VisibleTilesManager#calculateFast()}<br/>
	 *	3. Resolve the offset of position if touched sliding<br/>
	 *	3. {@link #drawBackground(Canvas)}<br/>
	 *	4. {@link #drawVisibleTiles(Canvas, Collection)}<br/>
	 *	5. {@link #drawPOIs(Canvas)}
	 * 
	 */
	@Override
	public void draw(Canvas canvas) {
		
		// The second set overrides the first, so the pivot is the centre of the real view size.
		mPivotPointF.set( canvas.getWidth() / 2, canvas.getHeight() / 2);
		mPivotPointF.set( mRealViewSize[0] / 2, mRealViewSize[1] / 2);
		if( mRotateMapEnabled ) {
			// The rotation pivot's y value is raised by the title bar height. Bitmap filtering is
			// switched on only while rotating, so rotated tiles are smoothed.
			canvas.rotate(mAzimuthDeg, mPivotPointF.mX, mPivotPointF.mY - MapViewImpl.TITLE_BAR_HEIGHT);
			mBitmapPaint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		}
		else
			mBitmapPaint.setFlags(Paint.DITHER_FLAG);
		
		// Scale the map if necessary
		if( mScaleFactor != 1.0f && !mZoomingAnimation.isRunning() && mScaleFocusPoint != null )
			canvas.scale(mScaleFactor, mScaleFactor, mPivotPointF.mX, mPivotPointF.mY);
		
		mMapCam.updateViewParams();
		mVisTiles.calculateFast();

		// apply the current sliding offset to the camera
		if( mSlidingAnimation.isRunning() ) {

			// The camera offset is taken from the sampled animation matrix by mapping the origin.
			// It is set before drawBackground and the tiles, so that everything drawn this frame
			// uses the same offset.
			mTransformation = mSlidingAnimation.sample();
			Matrix m = mTransformation.getMatrix();
			mPosFTemp[0] = 0;
			mPosFTemp[1] = 0;
			m.mapPoints(mPosFTemp);
			mSlidingTranslation.set(mPosFTemp[0], mPosFTemp[1]);
			mMapCam.setTranslationOffset((int)mPosFTemp[0], (int)mPosFTemp[1]);
		}
		
		drawBackground( canvas );

		if( mMapStatus.isRouteEnabled() &&
			mMapStatus.isWaypointEnabled() ) {
			// The waypoint images are created lazily once and then reused. getResourseIdByName
			// yields 0 when the drawable is not found.
			mImageWayPointNormal =
				(mImageWayPointNormal == null) ?
					new WayPointImage( mMapViewI.getContext(), 
						getResourseIdByName(mMapViewI.getContext().getPackageName(), "drawable", WAY_POINT_NORMAL_IMAGE),
						23, 22, 14)
						: mImageWayPointNormal;
			mImageWayPointNext =
				(mImageWayPointNext == null) ?
					new WayPointImage( mMapViewI.getContext(), 
						getResourseIdByName(mMapViewI.getContext().getPackageName(), "drawable", WAY_POINT_NEXT_IMAGE),
						150, 150, 16)
						: mImageWayPointNext;
		}
		
		if( mZoomingAnimation.isRunning() ) {
			
			mTransformation = mZoomingAnimation.sample();
			
			// not only visible tiles of current zoom level but all drawn items
			// needs to be transformend

			drawVisibleTilesInZoomMode( canvas );
			
			// transform POIs too
			drawPOIsInZoomMode(canvas);
			
			// we can use matrix directly to tranform the waypoints 
			// only if route is present
			if( mMapStatus.isRegularMapMode() && mMapStatus.isRouteEnabled() &&
				mMapStatus.mActRoute != null && mMapStatus.mActRoute.mStationPoints.size() > 0 &&
				mMapStatus.isWaypointEnabled() )
				drawWayPointsInZoomMode(canvas);
			
			// keep animation running
			mMapViewI.refresh();
		}
		
		drawZoomedMap( canvas );

		//refresh waypoints
		mWaypoints.clear();
        
		if( !mZoomingAnimation.isRunning() ) {
		
			Collection<Long> tileList = mVisTiles.getAllVisibleTiles();
			drawVisibleTiles(canvas, tileList);
			
			drawPOIs(canvas);
			// only if route is present
			if( mMapStatus.isRegularMapMode() && mMapStatus.isRouteEnabled() &&
				mMapStatus.mActRoute != null && mMapStatus.mActRoute.mStationPoints.size() > 0 &&
				mMapStatus.isWaypointEnabled() )
				drawWayPoints(canvas);
		}

		// While sliding, another frame is requested. When the slide ends, the offset is moved into
		// the camera and the local copy is cleared so that the GPS marker stops adding it.
		if( mSlidingAnimation.isRunning() ) {
			mMapViewI.refresh();
		} else {
			mMapCam.commitTranslationOffset();
			mSlidingTranslation.set(0.0f, 0.0f);
		}

		// Display the GPS position
		drawGpsPosition(canvas);
	}

	private void drawGpsPosition(Canvas canvas)	{
		// we can draw the gps position now!
		if( mDrawGpsPosition ) {
			Point<Integer> pt = mMapStatus.convertLCC2Screen(mGpsPosition.x, mGpsPosition.y);
			if (mSlidingAnimation.isRunning())	{
				// The same sliding offset as the camera is added, so the marker moves with the map
				// during a slide.
				pt.x = pt.x + mSlidingTranslation.x.intValue();
				pt.y = pt.y + mSlidingTranslation.y.intValue();
			}
			
			// draw the position dot
			int radiusDot = 4;
			m_GpsPaint.setAlpha(255);
			// The dot is drawn only when the direction is unknown (-1).
			if( mGpsDirection == -1.0f )
				canvas.drawCircle(pt.x, pt.y, radiusDot, m_GpsPaint);

			// Meters divided by meters per pixel. Example: 20 m at 2 m/px gives a radius of 10 px.
			int precisionradius = (int) (mGpsPrecision / mMapStatus.mMeterPerPixel.mX);
			
			// draw the translucent circle representing the precision of the measured position
			m_GpsPaint.setAlpha(48);
			canvas.drawCircle(pt.x, pt.y, precisionradius, m_GpsPaint);
			canvas.drawCircle(pt.x, pt.y, precisionradius, m_GpsPaintEdge);

			if (mCompassEnabled)
			{
				// draw the arc
				float sectorDeg = 0.0f;
				// Lower sensor accuracy gives a wider arc, from 20 degrees for high accuracy to
				// 170 degrees for unreliable or unknown readings.
				switch (mMagneticAccuracy)
				{
				case SensorManager.SENSOR_STATUS_UNRELIABLE:
					sectorDeg = 170.0f;
					break;

				case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
					sectorDeg = 90.0f;
					break;

				case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
					sectorDeg = 45.0f;
					break;

				case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
					sectorDeg = 20.0f;
					break;

				default:
					sectorDeg = 170.0f;
					break;
				}
				// mAzimuthDeg holds the negated heading and the canvas counts angles clockwise
				// from east, so the heading lies at 270 - mAzimuthDeg. A rotated map's canvas is
				// turned by mAzimuthDeg, which brings it to the top.
				float azimuthDeg_ = 270.0f - mAzimuthDeg;

				// The arc radius is at least 50 px, so the compass stays visible when the
				// precision circle is small.
				float f = (precisionradius > 50)?precisionradius:50;
				RectF r = new RectF(pt.x - f, pt.y - f, pt.x + f, pt.y + f);
				// The arc is centred on the heading: half the sector lies on each side.
				canvas.drawArc(r, azimuthDeg_ - (sectorDeg / 2), sectorDeg, true, mCompassPainter);
			}
		}
	}
	
	private void drawPOIs(Canvas canvas) {

		if( drawPOIs && !mMapStatus.isObliqueMode() ) {
			
			// write origin into tmp arrays
			mMapCam.getTopLeftScreenPos( mPosTemp );
			
			// Simply adjusts POI drawing with rotation
			float f = 0.f;
			// POIs are counter-rotated by the map rotation.
			if( mRotateMapEnabled ) f = -mAzimuthDeg;
			
			// simply paint onto canvas all tiles in visible tiles
			mPOIRenderer.draw(canvas, mPOIPaint, mPosTemp, 1.0f, 0, 0, f);
		}
	}
	
	private void drawPOIsInZoomMode(Canvas canvas) {

		if( drawPOIs && !mMapStatus.isObliqueMode() ) {
			
			// outside the zooming execution we have to assume scale of 1:1
			Matrix m = mTransformation.getMatrix();
			m.getValues(mMatrixTmp);
			
			int centerX = mZoomingAnimation.getCenterX();
			int centerY = mZoomingAnimation.getCenterY();
			
			// simply paint onto canvas all tiles in visible tiles
			// write origin into tmp arrays
			mMapCam.getTopLeftScreenPos( mPosTemp );
			
			// Simply adjusts POI drawing with rotation
			float f = 0.f;
			if( mRotateMapEnabled ) f = -mAzimuthDeg;

			// Index 0 of the matrix values is the x scale, which is passed as the POI scale around
			// the zoom centre.
			mPOIRenderer.draw(canvas, mPOIPaint, mPosTemp, mMatrixTmp[0], centerX, centerY, f);
		}
	}
	
	public static int getMercatorDistance(int x1, int y1, int x2, int y2) {
		
		float dx = x1 - x2;
		float dy = y1 - y2;
		double a = 6.371E06;
		float mm=((float) y1*.5f)+((float)y2*.5f);
		// Inverse Mercator with a sphere radius of 6.371e6 m. The result is the latitude of the
		// midpoint in radians, which scales the projected distance. Example: a midpoint y of 0
		// gives latitude 0 and cos 1, so the plain Euclidean distance is returned.
		float b = 2.0f * (float) Math.atan(Math.exp(mm / a)) - 1.5707964f ;
		float d = ((float) Math.cos(b)) * ((float) Math.sqrt( dx*dx + dy*dy ));
		
		// Truncated to whole projected units.
		return (int) d;
	}
	
	private int getWaypointClosestToGPSLocation()
	{
		Point<Integer> _gpsPos = getGpsPosition();
		int _idx = -1;
		int _minDist = Integer.MAX_VALUE;
		int _nextWayPoint = -1;
		
		// no fixed gps position ...
		if( mFollowGpsPosition != GPS_FOLLOW_ONE &&
			mFollowGpsPosition != GPS_FOLLOW_TWO )
			return _idx;
		
		// Following:
		if( mMapStatus.mActRoute == null ||
			mMapStatus.mActRoute.mStationPoints == null )
			return _idx;
		
		for( int i=0; i<mMapStatus.mActRoute.mStationPoints.size(); i++ )
		{
			int _dist = getMercatorDistance( 
					_gpsPos.x, 
					_gpsPos.y,
					(int)mMapStatus.mActRoute.mStationPoints.get( i ).mPointX,
					(int)mMapStatus.mActRoute.mStationPoints.get( i ).mPointY
					);
			
			// Strict less-than keeps the first station when two distances tie.
			if( _dist < _minDist )
			{
				_minDist = _dist;
				_nextWayPoint = i;
			}
		}
		_idx = _nextWayPoint;
		return _idx;
	}
	
	private void drawLineToLastWayPoint(Canvas canvas, Point<Integer> offset) {
		Point<Integer> _gpsPt = mMapStatus.convertLCC2Screen(mGpsPosition.x, mGpsPosition.y);
		// The x offset is subtracted and the y offset added, matching the sign convention of all
		// waypoint positions in this class.
		Point<Integer> _gpsPtAdjusted =
			new Point<Integer>(_gpsPt.x - offset.x, _gpsPt.y + offset.y);
		
		// The route must hold at least one station; the callers check this before calling.
		int _lastIdx = mMapStatus.mActRoute.mStationPoints.size() - 1;
		Point<Integer> _pt = mMapStatus.convertLCC2Screen(
				mMapStatus.mActRoute.mStationPoints.get( _lastIdx ).mPointX,
				mMapStatus.mActRoute.mStationPoints.get( _lastIdx ).mPointY);
		Point<Integer> _ptAdjusted =
			new Point<Integer>(_pt.x - offset.x, _pt.y + offset.y);
		canvas.drawLine(_gpsPtAdjusted.x, _gpsPtAdjusted.y, _ptAdjusted.x, _ptAdjusted.y,
			mAirLineDestPainter);
	}
	
	private void drawLineToNextWayPoint(Canvas canvas, Point<Integer> offset, int wayPointIdx) {
		Point<Integer> _gpsPt = mMapStatus.convertLCC2Screen(mGpsPosition.x, mGpsPosition.y);
		Point<Integer> _gpsPtAdjusted =
			new Point<Integer>(_gpsPt.x - offset.x, _gpsPt.y + offset.y);
		
		Point<Integer> _pt = mMapStatus.convertLCC2Screen(
			mMapStatus.mActRoute.mStationPoints.get( wayPointIdx ).mPointX,
			mMapStatus.mActRoute.mStationPoints.get( wayPointIdx ).mPointY);
		Point<Integer> _ptAdjusted =
			new Point<Integer>(_pt.x - offset.x, _pt.y + offset.y);
		canvas.drawLine(_gpsPtAdjusted.x, _gpsPtAdjusted.y, _ptAdjusted.x, _ptAdjusted.y,
			mAirLineNextStepPainter);
	}
	
	private void drawWayPoints(Canvas canvas) {
		Vector<RoutePoints> _pts = mMapStatus.mActRoute.mStationPoints;

		Point<Integer> _offset =
			new Point<Integer>(mMapCam.getTranslationOffsetX(), mMapCam.getTranslationOffsetY());
		
		int _nextWayPoint = -1;
		if( mFollowGpsPosition > 0 ) {
			_nextWayPoint = getWaypointClosestToGPSLocation();
		
			// the next waypoint we hit the correct one
			if( _nextWayPoint >= 0 )
			{
				// now draw the lines
				switch( mFollowGpsPosition )
				{
					case GPS_FOLLOW_ONE:
						// if activated we draw a dome line to the
						// last waypoint in the list
						drawLineToLastWayPoint(canvas, _offset);
						break;
					case GPS_FOLLOW_TWO:
						// we draw a line to the last waypoint
						// and a line to the next waypoint
						drawLineToLastWayPoint(canvas, _offset);
						drawLineToNextWayPoint(canvas, _offset, _nextWayPoint);
						break;
				}
			}
		}
		
		// Finally we can paint the waypoint images now...
		for( int i=0; i<_pts.size(); i++)
		{
			Point<Integer> _pt = mMapStatus.convertLCC2Screen(
					_pts.get( i ).mPointX,
					_pts.get( i ).mPointY);
			Point<Integer> _ptAdjusted =
				new Point<Integer>(_pt.x - _offset.x, _pt.y + _offset.y);
			// Numbers are 1-based and match the labels drawn on the images.
			mWaypoints.add(new WayPointInfo(_ptAdjusted, i + 1));
			if (_nextWayPoint >= 0 &&
				_nextWayPoint == i)
				mImageWayPointNext.drawToPointWithNumber(canvas, _ptAdjusted, i+1);
			else
				mImageWayPointNormal.drawToPointWithNumber(canvas, _ptAdjusted, i+1);
		}
	}

	private void drawWayPointsInZoomMode(Canvas canvas) {

		// transformation of all properties has to be done in this method
		mTransformation.getMatrix().getValues(mMatrixTmp);
		Vector<RoutePoints> _pts = mMapStatus.mActRoute.mStationPoints;

		Point<Integer> _offset = 
		  new Point<Integer>(mMapCam.getTranslationOffsetX(), mMapCam.getTranslationOffsetY());
		
		Point<Integer> _centerPt = 
			  new Point<Integer>(mZoomingAnimation.getCenterX(), 
					  mZoomingAnimation.getCenterY());
		
		float _scaleX = mMatrixTmp[0];
		float _scaleY = mMatrixTmp[4];
		
		int _nextWayPoint = -1;
		if( mFollowGpsPosition == GPS_FOLLOW_ONE ||
			mFollowGpsPosition == GPS_FOLLOW_TWO )
		{
			_nextWayPoint = getWaypointClosestToGPSLocation();
		}

		for( int i=0; i<_pts.size(); i++)
		{
			// The origin and meters per pixel captured at animation start are used, so the
			// waypoints stay aligned with the scaled old tiles even if the map status has already
			// moved on.
			Point<Integer> _pt = mMapStatus.convertLCC2Screen(
					_pts.get( i ).mPointX,
					_pts.get( i ).mPointY, mOriginForZoomingAnimation, mMeterPerPixelForZoomingAnimation);

			// Just like tiles, we have to scale the waypoints around the zoom center
			_pt.x = _pt.x - _centerPt.x;
			_pt.y = _pt.y - _centerPt.y;
			
			_pt.x = (int) (_pt.x * _scaleX);
			_pt.y = (int) (_pt.y * _scaleY);
			
			_pt.x += _centerPt.x;
			_pt.y += _centerPt.y;
			
			// ...and adjust the offset
			_pt.x = _pt.x - _offset.x;
			_pt.y = _pt.y + _offset.y;

			if (_nextWayPoint >= 0 &&
				_nextWayPoint == i)
				mImageWayPointNext.drawToPointWithNumber(canvas, _pt, i+1);
			else
				mImageWayPointNormal.drawToPointWithNumber(canvas, _pt, i+1);
		}
	}
	
	private void drawVisibleTiles( Canvas canvas, Collection<Long> list ) {

		if( null == list )
			return;

		int tilesDrawn = 0;
		for( Long id : list ) {
			
			IMapTile tile = mTileMngr.peekTileFromCache( id );
			if( null != tile ) {
				
				iwBitmapAndroid ando = (iwBitmapAndroid) tile.getBitmap();
				// A tile without a bitmap ends this frame's tile drawing, so the remaining tiles
				// in the list are not drawn.
				if( ando == null )
				{
					// the tile is not here, leave the update method
					return;
				}
				
				Bitmap bmp = ando.mBitmap;
				
				if( null != bmp ) {
					
					computeViewPosForTile( tile );

					drawTile( canvas, tile, bmp );
					++tilesDrawn;
				}
			}
		}
	}

	private void drawVisibleTilesInZoomMode( Canvas canvas ) {

		// The save here must pair with the restore at the end, or the zoom transform would leak
		// into the non-zoom drawing that follows.
		canvas.save();

		// Translating to the zoom centre before concatenating the matrix makes the animation scale
		// around that centre. Tile positions are shifted back by the centre below so that the
		// result matches the unscaled layout.
		canvas.translate(mZoomingAnimation.getCenterX(), mZoomingAnimation.getCenterY());
        canvas.concat(mTransformation.getMatrix());
		Collection<Long> visibleList = mVisTiles.getAllVisibleTiles();

		if( null != visibleList ) {

			for( Long id : visibleList ) {
				IMapTile tile = mTileMngr.peekTileFromCache( id );
	
				if( null != tile ) {
					
					iwBitmapAndroid ando = (iwBitmapAndroid) tile.getBitmap();
					Bitmap bmp = ( null != ando ) ? ando.mBitmap : null;
					
					if( null != bmp ) {
						
						computeViewPosForTile( tile );
						// Just like POIs, we have to translate the view pos of tiles by the zoom center,
						// since the canvas has already been translated by it
						tile.getPosition().mX -= mZoomingAnimation.getCenterX();
						tile.getPosition().mY -= mZoomingAnimation.getCenterY();
						drawTile( canvas, tile, bmp );
					}
				}
			}
		}
		canvas.restore();
	}
	
	/**
	 * Draws the tile bitmap at its view position.<br/>
	 * Route tiles are drawn with the translucent route paint.
	 */
	private void drawTile( Canvas canvas, IMapTile tile, final Bitmap bmp ) {
		
		if( MapTile.isRouteTile(tile) ) {
			canvas.drawBitmap(bmp, tile.getPosition().mX, tile.getPosition().mY, mRoutePainter);
		} else {
			canvas.drawBitmap(bmp, tile.getPosition().mX, tile.getPosition().mY, mBitmapPaint);
		}
	}

	/**
	 * <h3>Workflow</h3><br/> 
	 * Computing the position for a regular tile is similar.<br/>
	 * <ul>
	 * <li>1. Calculate upper left meter pos for the tile
	 * <li>2. Translate upret left meter pos to current center offset
	 * <li>3. Translate upper left meter pos to upper left screen pos of the camera
	 * <li>4. Translate width up to the right border of the camera 
	 * <li>5. Translate height up to the upper border of the camera
	 * <li>6. Reflect the recent projected upper left pos from upper border upwards
	 * <li>7. Send back the final projection
	 * <li>8. Assign tileMPosition 
	 * </ul>
	 * 
	 */
	private void computeViewPosForTile( IMapTile tile ) {

		if( MapTile.isRegularTile(tile) ||
			MapTile.isRouteTile(tile) ||
			MapTile.isPOITile(tile) ) {
			
			// tileComp + 1 is half the tiles per axis, so grid positions become relative to the
			// map centre. Example: zoom 3 gives 8 tiles, tileComp 3, and grid x 4 maps to offset
			// 0.
			int tileComp = (int) Math.pow( 2, mMapStatus.getZoomLevel() ) / 2 - 1;

			float tmpX = tile.getGridPosition().mX - (tileComp + 1);
			// Tile offset times tile size in meters, divided by meters per pixel, gives the pixel
			// offset from the centre.
			tmpX *= mMapStatus.getZoomLevelInMeter();
			tmpX /= mMapStatus.mMeterPerPixel.mX;
			
			// translate from the center to the upper left
			tmpX += mMapCam.getWidth() / 2.0f;
			
			float tmpY = tile.getGridPosition().mY - (tileComp + 1);
			// The y grid runs opposite to screen y, so the value is negated here and again below
			// before the half height is added.
			tmpY *= -mMapStatus.getZoomLevelInMeter();
			
			// translate from the center to the upper left 
			// reflect the coordinate system part 1
			tmpY = -(tmpY / mMapStatus.mMeterPerPixel.mY) + (mMapCam.getHeight() / 2.0f);

			mPosTemp[0] = (int) tmpX;
			mPosTemp[1] = (int) tmpY;
			
			// project to a screen point and add screen offset and current zoom factor
			mMapCam.project( mPosTemp );
			tile.getPosition().mX = mPosTemp[0];
			tile.getPosition().mY = mPosTemp[1];
		} else if( MapTile.isObliqueTile(tile) ) {

			final iwMapStatus mMapStatus = this.mMapStatus;

			CentralProjection pj = mTileMngr.getObliqueProjection();
			
			// get view offset
			final iwPoint visOffset = mMapCam.getVisibleOffset();
			
			// Oblique tiles are laid out on a fixed 256 px grid starting at grid index 1, shifted
			// by the camera's visible offset.
			mPosTemp[0] = (tile.getGridPosition().mX-1) * iwMapsConstants.TILE_HORZ_PIXELS - visOffset.mX;
			mPosTemp[1] = (tile.getGridPosition().mY-1) * iwMapsConstants.TILE_VERT_PIXELS - visOffset.mY;
			
			// map point on angled view if available
			if( null != pj ) {
				Point<Integer> offset = pj.getMoved();
				mPosTemp[0] -= offset.x;
				mPosTemp[1] -= offset.y;
			}
			
			tile.getPosition().mX = mPosTemp[0];
			tile.getPosition().mY = mPosTemp[1];
		}
	}

	/**
	 * Responsible for any animations states. <br>
	 * With this call, all kind of currently running animations should
	 * be stopped at once.
	 * 
	 * @see ZoomingAnimation#isRunning()
	 * @see SlidingAnimation#isRunning()
	 */
	public void finalizeAnimations() {
		
		// sliding animation is finalized now and immediately
		finalizeCurrentSliding();
		
		// zooming is finalized by itself
	}

	// forward move screen center to map camera
	public void move( float dx, float dy ) {
		
		// if oblique mode is active then we have to move the slide vector too
		float factorX = 1.f;
		float factorY = 1.f;
		if( mMapStatus.isObliqueMode() ) {
			
			// The projection moves by the raw negated deltas, while the camera below receives the
			// scaled ones.
			moveInObliqueViewMode(dx, dy);
			
			// and map the distance value
			factorX = 1.8f;
			factorY = 2.3f;
		}
		
		mMapCam.move( factorX * dx, factorY * dy );
	}

	private void moveInObliqueViewMode(float dx, float dy) {

		// if oblique mode is active then we have to move the slide vector too		
		CentralProjection projection = mTileMngr.getObliqueProjection();
		if( null != projection )
			projection.move(-dx, -dy);
	}

	// forward a slide animation to starting pos
	public void slide( float velocityX, float velocityY ) {
		
		// remember the slide, so that updateTiles() runs once more afterwards
		mWasSlide = true;
		
		// A running slide is committed first, so that its offset is not lost when the new
		// animation takes over.
		finalizeCurrentSliding();

		// Velocities are capped at 2000 in either direction.
		velocityX = velocityX > 2000 ? 2000 : ( velocityX < -2000 ? -2000 : velocityX );
		velocityY = velocityY > 2000 ? 2000 : ( velocityY < -2000 ? -2000 : velocityY );
		
		mSlidingAnimation.slide( velocityX, velocityY );
		
		// make it continuously updating
		mMapViewI.refresh();
	}

	public void zoomIn() {
		calcViewCenter( mPosTemp );
		zoomIn( mPosTemp[0], mPosTemp[1] );
	}

	public void zoomIn( int x, int y ) {
		
		if( !mMapStatus.isMaxZoomIn() ) {
			
			if( mZoomingAnimation.isRunning() ) {
				
				// A tap during a running zoom doubles the current target, so repeated taps
				// accumulate as 2, 4, 8 and so on.
				mZoomingAnimation.zoom( x, y, 
				                        mZoomingAnimation.getFactor() * 2.0f);
			}
			else {
				
				mZoomingAnimation.zoom(x, y, 2.0f );
			}
			
			mMapViewI.refresh();
		}
	}

	/*
	 * Zooms map with the given factor.
	 * This method is designed to be for zooming via touch gestures
	 */
	public void zoomByFactor( int x, int y, float fTargetZoomLevel ) {

		if( mMapStatus.getZoomLevel() < fTargetZoomLevel ) {
			
			// fingers closed
			if( !mMapStatus.isMaxZoomIn() ) {
				mZoomingAnimation.zoom( x, y, fTargetZoomLevel );
				mMapViewI.refresh();
			}

		} else {
			
			// fingers open
			if( !mMapStatus.isMaxZoomOut() ) {
				
				// Zooming out always centres on the view, not on the gesture point.
				calcViewCenter( mPosTemp );
				
				mZoomingAnimation.zoom( mPosTemp[0], mPosTemp[1], fTargetZoomLevel );
				mMapViewI.refresh();
			}

		}
	}

	private void testVisibleTiles() {

		VisibleTilesManager vtm = new VisibleTilesManager();

		vtm.setCamera( mMapCam );
		vtm.setMapStatus( mMapStatus );
		vtm.calculate();
		vtm.trace();
	}

	public void zoomOut() {
		
		if( !mMapStatus.isMaxZoomOut() ) {
			
			calcViewCenter( mPosTemp );
			
			if( mZoomingAnimation.isRunning() ) {
				
				// Each tap during a running zoom halves the current target, giving 0.5, 0.25 and
				// so on.
				mZoomingAnimation.zoom( mPosTemp[0], mPosTemp[1],  
						mZoomingAnimation.getFactor() / 2.0f);
			}
			else
				mZoomingAnimation.zoom( mPosTemp[0], mPosTemp[1], 0.5f);
			
			mMapViewI.refresh();
		}
	}

	// scaling the current image to preview next zoom level
	public void zoomByFactor( float zoomFactor ) {

		// mapstatus contains old zoom level
		mZoomFrom = mMapStatus.getZoomLevel();
		
		// The currently visible tiles are remembered so that drawZoomedMap can show them scaled
		// until the new level's tiles arrive.
		Collection<Long> tileList = mVisTiles.getAllVisibleTiles();
		mLastVisTileIDs = new Vector<Long>( tileList );

		// new zoom level
		int zoomDelta = 0;

		if( zoomFactor < 1.0f ) {

			// Example: 0.25 gives log ratio 2, so the delta is -2. The cast truncates before
			// negating, so 0.3 (ratio about 1.74) gives -1.
			zoomDelta = (int) (Math.log( zoomFactor ) / Math.log( 0.5 )) * -1;

		} else {
			
			// fingers open
			if( zoomFactor > 1.0f ) {
			
				// Each doubling is one level, truncated: 2 and 3 give 1, 4 to 7 give 2, and
				// factors below 2 give 0.
				zoomDelta = (int) ( Math.log( zoomFactor ) / Math.log( 2.0 ) );
			}
		}
		
		if( zoomDelta > 0 ) {
			
			// zoom in
			if( !mMapStatus.isMaxZoomIn() ) {

				performZoom( zoomDelta );
			}
			else {

				// at least what you see is what you get
				mZoomingAnimation.zoom( mPosTemp[0], mPosTemp[1], 1.0f, 1.0f );
			}
		}
		else {
			
			if( !mMapStatus.isMaxZoomOut() ) {
				
				performZoom( zoomDelta );
			} else {

				// at least what you see is what you get
				mZoomingAnimation.zoom( mPosTemp[0], mPosTemp[1], 1.0f, 1.0f );
			}
		}
	}

	private void performZoom( int zoomDelta ) {
		
		mMapStatus.zoomToLevel( mZoomFrom + zoomDelta );
		
		// If zoomToLevel changed the level, the tiles of the new level replace the preview scale.
		// Otherwise the level did not move and the current scale is animated to a power of two.
		if( mMapStatus.getLastZoomLevel() != mMapStatus.getZoomLevel() ) {

			// the zoom level changed, drop the preview scale
			mScaleFactor = 1.0f;
			
		} else {
			
			calcViewCenter( mPosTemp );
			
			// animate from the current scale to the next power of two
			float scaleTo = 1.0f;
			
			if( mScaleFactor < 1.0f ) {
				
				// Snaps the preview scale to the next power of two away from 1. Example: 0.3 gives
				// 0.25, and 3 gives 4. Because this is a do/while, exactly 1.0 gives 2.
				do {
					scaleTo *= 0.5f;
				} while( scaleTo > mScaleFactor );
			}
			else {

				do {
					scaleTo *= 2.0f;
				} while( scaleTo < mScaleFactor );
			}
			mZoomingAnimation.zoom( mPosTemp[0], mPosTemp[1], mScaleFactor, scaleTo );
		}
		
		updateTiles();
	}

	protected synchronized void finalizeCurrentSliding() {
		
		if( mSlidingAnimation.isRunning() ) {
			
			mSlidingAnimation.stop();
			// Committing keeps the map where the interrupted animation left it instead of jumping
			// back.
			mMapCam.commitTranslationOffset();
		}
	}

	@Override
	public void onSlidingAnimationStart( Animation anim ) {
	}

	/**
	 * For sliding animation, the source point should be translated to its origin too
	 * 
	 * @see de.velravik.android.maps.animation.SlidingAnimationListener#onSlidingAnimationEnd(android.view.animation.Animation)
	 */
	@Override
	public void onSlidingAnimationEnd( Animation anim ) {

		// map type 3 demands that we move the projection too
		if( mMapStatus.mMapType == iwMapsConstants.MAPTYPE_OBLIQUE )
			moveInObliqueViewMode( 
					(int)mSlidingTranslation.x.floatValue(), 
					(int)mSlidingTranslation.y.floatValue() );
		
		updateTiles();
	}

	/**
	 * Remembers the zoom level, map origin and meters per pixel
	 * at the start of a zooming animation.
	 */
	@Override
	public void onZoomingAnimationStart(Animation animation, byte zoomMode) {
		
		// To find which origin has changed
		mZoomFrom = mMapStatus.getZoomLevel();
		
		// Copies are taken so that later changes to the map status during the animation do not
		// move the reference for drawWayPointsInZoomMode.
		mOriginForZoomingAnimation = new iwPointF(mMapStatus.getMapOrigin().mX,mMapStatus.getMapOrigin().mY);
		mMeterPerPixelForZoomingAnimation = new iwPointF(mMapStatus.mMeterPerPixel.mX,mMapStatus.mMeterPerPixel.mY);
	}
	/**
	 * Zooming animation player is done: the zoom level is adjusted
	 * by the final factor and the tiles are updated.<br>
	 * Zooming here means:<br>
	 * <ul>
	 * <li>zooming in: image is scaled up and view shows only a part of it
	 * <li>zooming out: image is scaled down, view shows it entirely
	 * </ul>
	 * 
	 * @see ZoomingAnimationListener#onZoomingAnimationEnd(Animation, byte, float)
	 */
	@Override
	public void onZoomingAnimationEnd(Animation animation, byte zoomMode, float zoomFactor) {
		
		Collection<Long> tileList = mVisTiles.getAllVisibleTiles();
		mLastVisTileIDs = new Vector<Long>( tileList );
		
		mScaleFactor = 1.0f;
		int zoomDelta = 0;
		if( zoomFactor < 1.0f )
		{
			// Same mapping as zoomByFactor(float): factors below 1 give minus the truncated number
			// of halvings, and factors above 1 the truncated number of doublings.
			zoomDelta = (int) (Math.log( zoomFactor ) / Math.log( 0.5 )) * -1;
		}
		else
		{
			// fingers open
			if( zoomFactor > 1.0f )
			{
				zoomDelta = (int) ( Math.log( zoomFactor ) / Math.log( 2.0 ) );
			}
		}
		
		mMapStatus.zoomToLevel( mZoomFrom + zoomDelta );
		// The point the animation scaled around keeps its place on the screen, so the centre
		// moves towards it by the scale of the new level less one.
		float towards = (float) Math.pow( 2, mMapStatus.getZoomLevel() - mZoomFrom ) - 1.0f;
		calcViewCenter( mPosTemp );
		mMapCam.move( (mPosTemp[0] - mZoomingAnimation.getCenterX()) * towards,
				(mPosTemp[1] - mZoomingAnimation.getCenterY()) * towards );
		updateTiles();
	}

	/**
	 * Calculates the visible tiles and fetches them.<br/>
	 * After a slide the update is repeated once more two seconds later.<br>
	 * 
	 * @see de.velravik.mobile.maps.controller.iwTileController#fetchTiles()
	 */
	public int updateTiles() {
		int err = 0;
		
		
		// In oblique mode the tiles are either reused or replaced by a catalog query. The query
		// path returns before the normal calculation and fetch; loadTilesAfterCatalogQuery
		// performs those afterwards.
		if( mMapStatus.isObliqueMode() ) {
			
			// oblique mode has different rules for tile updates!
			boolean needsCatalogQuery = false;
			
			CentralProjection projection = mTileMngr.getObliqueProjection();
			if( null != projection ) {
				
				final iwMapStatus ms = mMapStatus;
			
				// get current center of the map
				Point<Double> camPos = projection.pixelToMeter( mMapCam.getMapCenterInView() );

				// check if view is not at all covered by tiles from previous projection moves
				boolean areTilesCoveringTheView = isViewCovertedByTiles(projection);
				// When the accumulated move leaves the covered area, the cache and the move vector
				// are reset together so that tile positions restart from zero.
				if( !areTilesCoveringTheView ) {

					// delete the cached tiles and reset the projection with 0 move vector
					mTileMngr.clearObliqueCache();
					projection.resetMoveVector();
				} 
				
				Size mapSizeMeters = ms.getMapSizeMeters();
				if( projection.needsReload( camPos, mapSizeMeters ) ||
					!areTilesCoveringTheView ) {
					
					needsCatalogQuery = true;
					// Combined with the reset above, a catalog query is issued only when the view
					// was not covered, or when no projection exists.
					if( areTilesCoveringTheView )
						// the view is still covered by the loaded tiles
						needsCatalogQuery = false;
				}
			} else
				needsCatalogQuery = true;
			
			if( needsCatalogQuery ) {
				
				mTileMngr.doCatalogQuery();

				mTileMngr.clearObliqueCache();
				return err;
			}
		}

		// force a reload of the screen parameters
		mMapCam.updateViewParams();

		// update visible tiles in cache
		mVisTiles.calculate();

		// fetch visible tiles
		if (0 == err) {
			fetchTiles(mVisTiles.getAllVisibleTiles());
		}
		
		if (mWasSlide)	{
			// The flag is cleared before posting, so the delayed rerun does not post itself again.
			// Each slide triggers exactly one extra update, 2000 ms later, on the main thread.
			mWasSlide = false;

			Handler handler = new Handler(Looper.getMainLooper());

			handler.postDelayed(new Runnable() {
			
				@Override
				public void run() {
					// update once more after the slide
					updateTiles();
				}
			}, 2000);
		}
		
		return err;
	}

	public void noObliqueTilesAvailable() {
		
		// tell base activity that no oblique mode avilable for current pos
		((MapViewImpl)mMapViewI).notifyMapTypeChanged( false );
	}
	
	public void loadTilesAfterCatalogQuery() {
		
		// force a reload of the screen parameters
		mMapCam.updateViewParams();

		// update visible tiles in cache
		mVisTiles.calculate();

		fetchTiles( mVisTiles.getAllVisibleTiles() );
		
		// tell base activity that the map type is available
		((MapViewImpl)mMapViewI).notifyMapTypeChanged( true );
	}
	
	private void fetchTiles( Collection<Long> list ) {

		if( null == list )
			return;
		
		for( Long id : list )
			mTileMngr.fetchTile(id);

		mTileMngr.fetchTiles();
	}

	private boolean isViewCovertedByTiles( CentralProjection projection ) {

		boolean areTilesCoveringTheView = true;
		
		// get view offset
		final iwPoint visOffset = mMapCam.getVisibleOffset();
		
		// The view counts as covered while the projection's move vector stays within plus or minus
		// the visible offset on both axes.
		if( projection.getMoved().x < -visOffset.mX ||
			projection.getMoved().x > visOffset.mX )
			areTilesCoveringTheView = false;
		
		if( projection.getMoved().y < -visOffset.mY ||
			projection.getMoved().y > visOffset.mY )
			areTilesCoveringTheView = false;
		
		return areTilesCoveringTheView;
	}

	/**
	 * After changing the map type or on initially starting the map
	 * we need to adjust the scale factors and grid. <br>
	 * From oblique mode we return to regular one - it matters for scale factor 
	 * 
	 * @see iwMapStatus#setupMapType(byte)
	 * @see VisibleTilesManager#reset()
	 */
	public int changeMapType( byte mapType ) {
		
		mMapStatus.setupMapType( mapType );
		
		// oblique view depends strongly on the movement vector. 
		// After changing the view, the vec must be reseted
		if( mMapStatus.isObliqueMode() )
			invalidateObliqueView();
		
		mVisTiles.reset();
		return updateTiles();
	}
	
	public void resetRouteTiles() {
		mVisTiles.resetRouteTiles();
	}
	
	public void setDrawPOIs( boolean draw ) {
		this.drawPOIs = draw;
	}

	/**
	 * Clears the cached oblique tiles and resets the oblique data controller.
	 */
	public void invalidateObliqueView() {
		
		mTileMngr.clearObliqueCache();
		mTileMngr.getObliqueDataController().reset();
	}
	
	public boolean setGpsPosition(int x, int y) {

		mGpsPosition.set(x, y);
		
		if (mFollowGpsPosition > 0)	{
			Point<Float> pt = new Point<Float>((float)x, (float)y);
			
			// Returns true only while following and the new position lies outside the 5.0 range
			// around the centre. Otherwise it returns false.
			if (!mMapStatus.isPointWithinRangeAroundCenter(pt, 5.0f)) {
				return true;
			}

		}

		return false;
	}

	public void enableGpsPosition(boolean enable) {
		mDrawGpsPosition = enable;
	}

	public void enableFollowGpsPosition(int nFollow) {

		mFollowGpsPosition = nFollow;
		
		if( nFollow > 0 )
		{
			int _nextWayPoint = getWaypointClosestToGPSLocation();
			switch( mFollowGpsPosition )
			{
				case GPS_FOLLOW_ONE: {
					// A centre from the GPS is used only when both coordinates are positive;
					// otherwise the closest waypoint's region is shown.
					if (mGpsPosition.x > 0 && mGpsPosition.y > 0)
						mMapViewI.setCenter(mGpsPosition.x, mGpsPosition.y);
					else
					{
						// the next waypoint we hit the correct one
						if( _nextWayPoint >= 0 ) {
							mMapViewI.showWaypointRegion( _nextWayPoint );
						}
					}
					break;
				}

				case GPS_FOLLOW_TWO:
				{
					if( _nextWayPoint >= 0 ) {
						mMapViewI.showWaypointRegion( _nextWayPoint );
					}
					
					break;
				}
			}
		}
	}

    /**
     * Set the precision in meters of the most recently measured GPS position  
     * @param PrecisionMeters precision in meters
     */
	public void setGpsPrecision(float PrecisionMeters) {
		mGpsPrecision = PrecisionMeters;
	}

	public void setGpsDirection(float Degrees) {
		
		// store the direction in radians
		if (Degrees != -1.0f)
			mGpsDirection = (float)(mPI_OVER_180 * Degrees);
		else
			mGpsDirection = -1.0f;
	}
	
	public void filterAzimuth()	{
		
		if( null == headings ) {
			headings = new Vector<HeadingData>();
		}
		
		HeadingData hd = new HeadingData();
		hd.setHeading(mAzimuthDeg);
		hd.setDateTS(System.currentTimeMillis());
		headings.add(hd);
		
		// keep only the headings of the last 1.5 seconds
		while (headings.size() > 1 && headings.get(0).getDateTS() < hd.getDateTS() - 1500) {
			headings.remove(0);
		}
		
		// average the headings, unwrapping jumps over 0/360 degrees
		int i = 0;		
		double avgHeading = mAzimuthDeg;
		double lastHeading = 0f;
		while (i < headings.size()) {
			double curHeading = headings.get(i).getHeading();
			if (i > 0) {
				// A jump of more than 270 degrees between neighbours is treated as a wrap over
				// 0/360. The value is shifted by 360 next to the previous unwrapped heading.
				// Example: 359 then 1 becomes 359 then 361, and the average is 360 instead of 180.
				// The result can therefore lie outside 0..360.
				if (Math.abs(curHeading - lastHeading) > 270) {
					if (lastHeading > curHeading)	{
						curHeading += 360;
					} else {
						curHeading -= 360;
					}
				}
				avgHeading += curHeading;
			} else {
				// The first entry replaces the seed from mAzimuthDeg, so the seed never enters the
				// average.
				avgHeading = curHeading;
			}
			lastHeading = curHeading;
			i++;
		}	
		
		// With a single heading the value is used unchanged, so there is no division.
		if (i > 1) {
			avgHeading /= i;
		}
		
		mAzimuthDeg = (float)avgHeading;

		// mAzimuth keeps the sign convention of setAzimuth (degrees are the negated radians).
		// After filtering it holds the smoothed value, not the raw input.
		mAzimuth = (float) Math.toRadians(
				mAzimuthDeg * -1.0f 
		);		
	}

	public boolean isFollowingGpsPosition() {
		return mFollowGpsPosition > 0;
	}
	
	public Point<Integer> getGpsPosition() {
		return mGpsPosition;
	}

	@Override
	public int getOpacity() {
		// 0 is PixelFormat.UNKNOWN.
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	private void drawBackground(Canvas canvas) {
		
		// draw a gray background onto the canvas
		canvas.drawColor(Color.GRAY);
		
		if( mMapStatus.isObliqueMode() ) {
			CentralProjection projection = mTileMngr.getObliqueProjection();
			if( null != projection ) {
					
				final Point<Integer> moved = projection.getMoved();
				
				// invert center offset if axes are not equal
				mCamCenterWO[0] = -moved.x - mMapCam.getTranslationOffsetX();
				mCamCenterWO[1] = -moved.y + mMapCam.getTranslationOffsetY();
			} else {
				mCamCenterWO[0] = 0;
				mCamCenterWO[1] = 0;
			}
		} else
			mMapCam.getCenterWithOffset( mCamCenterWO );
		
		// center is not on a grid line. So I have to calculate offset of grid, so
		// that grid moves correctly with the center of the maps
		int modX =  mCamCenterWO[0] % 128;
		int modY =  mCamCenterWO[1] % 128;
		
		final int startX = mViewTopLeft[0];
		final int stopX = mViewTopLeft[0] + mViewSize[0];

		final int startY = mViewTopLeft[1];
		final int stopY = mViewTopLeft[1] + mViewSize[1];
		
		mGridPainter.setColor( 0xff777777 );
		
		// vertical lines
		for( int v=modX; v<stopX; v+=128 )
			canvas.drawLine(v, startY, v, stopY, mGridPainter);
		
		// horizontal lines
		for( int h=modY; h<stopY; h+=128 )
			canvas.drawLine(startX, h, stopX, h, mGridPainter);
		
		// small lines in smaller color
		// move half a tile further
		modX -= 64;
		modY -= 64;
		
		mGridPainter.setColor( 0xff666666 );
		
		// vertical lines
		for( int v=modX; v<stopX; v+=128 )
			canvas.drawLine(v, startY, v, stopY, mGridPainter);
		
		// horizontal lines
		for( int h=modY; h<stopY; h+=128 )
			canvas.drawLine(startX, h, stopX, h, mGridPainter);
	}
	
	private void drawCameraFrame( Canvas canvas ) {

		mMapCam.getCenter( mCamCenterWO );
		
		// draw a frame of the created size
		mPosTemp[0]  = mMapCam.getUpperLeftX();
		mPosTemp[1]  = mMapCam.getUpperLeftY();
		mPosTemp2[0] = mPosTemp[0] + mMapCam.getWidth() - 4;
		// The camera y axis runs upward, so the lower edge lies below the upper-left point. Each
		// corner is moved 4 px inward before projecting.
		mPosTemp2[1] = mPosTemp[1] - mMapCam.getHeight() + 4;

		mPosTemp[0]  += 4;
		mPosTemp[1]  -= 4;
		mPosTemp2[0] -= 4;
		mPosTemp2[1] += 4;

		mMapCam.project( mPosTemp );
		mMapCam.project( mPosTemp2 );
		
		Rect camFrame = new Rect( mPosTemp[0], mPosTemp[1], mPosTemp2[0], mPosTemp2[1] );
		canvas.drawRect(camFrame, mFramePainter);
	}

	private void drawZoomedMap( Canvas canvas ) {

		if( !mZoomingAnimation.isRunning() ) {

			Collection<Long> tileList = mVisTiles.getAllVisibleTiles();
			// The preview of the previous tiles is shown only while some current tiles are still
			// missing from the cache. Once all of them are cached, the stored IDs are dropped and
			// previews stop.
			if( !mTileMngr.containedInCache(tileList) )	{
				// going for a zoom in / zoom out preview pic
				if( null != mLastVisTileIDs ) {
					// the tiles of the new zoom level are not there yet,
					// so the last shown map tiles are scaled for a preview of the new zoom level

		            // we have 4 diff. scale modes:
		            // 1. one level of zoom in   would be           scale "2.0"
		            // 2. two levels of zoom in  would be           scale "4.0"
		            // 3. one level of zoom out  would be           scale "0.5"
		            // 4. two levels of zoom out would be           scale "0.25"
					final iwMapStatus ms = mMapStatus;
					// Ratio of the old tile size in meters to the new one. Example: 2000 m before
					// and 1000 m now gives 2, a one-level zoom-in preview.
					float zoomScale = ms.getLastZoomLevelInMeter() / ms.getZoomLevelInMeter();
				    // the preview scale is limited to 0.25 .. 4
				    zoomScale = Math.min( Math.max( zoomScale, 0.25f ), 4f);

					canvas.save();
					canvas.scale( zoomScale, zoomScale );

					// simply paint onto canvas all tiles in visible tiles
					int tilesDrawn = 0;
					for( Long id : mLastVisTileIDs ) {
						
						IMapTile tile = mTileMngr.peekTileFromCache( id );
						if( null != tile ) {
							
							int x =  tile.getGridPosition().mX * iwMapsConstants.TILE_HORZ_PIXELS;
							int y = (tile.getGridPosition().mY + 1)  * iwMapsConstants.TILE_VERT_PIXELS;
							// I need the view position of this tile, so I create a dummy storage
							mMapCam.getTopLeftScreenPos( mPosTemp );
							// Tiles are positioned in the scaled canvas space, so the screen
							// origin is divided by the scale before it is subtracted.
							x = (int)(x - mPosTemp[0] / zoomScale);
							y = (int)(y - mPosTemp[1] / zoomScale);
							tile.getPosition().mX = x;
							// The y position is negated because the grid y runs upward while the
							// canvas y runs downward.
							tile.getPosition().mY = -y;

							if (tile.getBitmap() != null)	{
							
								Bitmap bmp = ((iwBitmapAndroid)tile.getBitmap()).mBitmap;
		
								if( null != bmp ) {
									
									drawTile( canvas, tile, bmp );
								}
							}
							++tilesDrawn;
						}
					}
					canvas.restore();
				}
			} else {
				// we already have the correct view!
				mLastVisTileIDs = null;
			}
		}
	}
	
	/*
	 * Calculate the views center point and stores it in parameter
	 */
	private void calcViewCenter( int arrPos[] ) {

		// Example: top left 0 and width 480 give 240.
		arrPos[0] = mViewTopLeft[0] + (mViewSize[0] / 2);
		arrPos[1] = mViewTopLeft[1] + (mViewSize[1] / 2);
	}

	public void setScaleFactor(float scaleFactor)
	{
		mScaleFactor = scaleFactor;
	}

	public float getScaleFactor()
	{
		return mScaleFactor;
	}

	public Point<Float> getScaleFocusPoint()
	{
		return mScaleFocusPoint;
	}

	public void setScaleFocusPoint(Point<Float> scaleFocusPoint)
	{
		mScaleFocusPoint = scaleFocusPoint;
	}

	public iwPointF getPivotPointF() {
		return mPivotPointF;
	}

	public Vector<WayPointInfo> getWaypoints() {
		return mWaypoints;
	}

	public VisibleTilesManager getVisTilesMgr() {
		return mVisTiles;
	}

	public float getAzimuth() {
		return mAzimuth;
	}

	public float getAzimuthDeg() {
		return mAzimuthDeg;
	}

	public void setAzimuth(float mAzimuth) {
		this.mAzimuth = mAzimuth;
		// The degree value is stored negated, and filterAzimuth then overwrites mAzimuth from the
		// smoothed degrees.
		mAzimuthDeg = (float) -Math.toDegrees(mAzimuth);
		filterAzimuth();
	}

	public int getMagneticAccuracy() {
		return mMagneticAccuracy;
	}

	public void setMagneticAccuracy(int magneticAccuracy) {
		this.mMagneticAccuracy = magneticAccuracy;
	}

	public void setCompassEnabled(boolean enabled) {
		this.mCompassEnabled = enabled;
	}

	public boolean isCompassEnabled() {
		return mCompassEnabled;
	}

	public void setRotateMapEnabled(boolean enabled) {
		this.mRotateMapEnabled = enabled;
	}

	public boolean isRotateMapEnabled() {
		return mRotateMapEnabled;
	}

}
