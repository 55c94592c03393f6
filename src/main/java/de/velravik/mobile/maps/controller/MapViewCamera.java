package de.velravik.mobile.maps.controller;

import de.velravik.android.maps.graphics.MapViewImpl;
import de.velravik.mobile.maps.constants.iwMapsConstants;
import de.velravik.mobile.maps.utils.Point;
import de.velravik.mobile.maps.utils.iwPoint;
import de.velravik.mobile.maps.utils.iwPointF;

/**
 * Converts between the mercator center kept in the shared iwMapStatus and pixel positions of the
 * view. The x axis is negated through mMirrorHorizontal. The upper-left y is the center plus half
 * the height, so pixel y grows upward here.
 */
public class MapViewCamera {
	
	private static final String LOG_TAG = "MapViewCamera";
	
	// Constants
	/**
	 * Constant to mirror the horizontal axis (visible width and x-axis)
	 */
	private final static int mMirrorHorizontal = -1;
	
	private String mMsg = new String();

	/**
	 * Shared with other holders of the same status. setCenterMC and move write into its mCenterMap
	 * in place.
	 */
	public iwMapStatus mMapStatus;
	
	/**
	 * Current width in pixel of the canvas.
	 */
	private int mWidth;
	/**
	 * Current height in pixel of the canvas.
	 */
	
	private int mHeight;
	/**
	 * Center of the view.
	 */
	private int mCenter[] = new int[2];
	private Point<Integer> mMapCenterInView = new Point<Integer>();
	
	private int mUpperLeft[] = new int[2];
	private float[] mTranslOffset = new float[2];
	
	private iwPoint mVisibleOffset = new iwPoint();
	
	private byte mObliqueDirection = 0;

	/**
	 * setViewSize already runs updateViewParams, so mapStatus must carry mCenterMap and
	 * mMeterPerPixel before this point.
	 */
	public MapViewCamera(iwMapStatus mapStatus) {
		this.mMapStatus = mapStatus;
		
		// set the width and height for the canvas
		setViewSize(this.mMapStatus.mWidth, this.mMapStatus.mHeight);
		
		// Sets the center to the value it already holds; this serves to recompute the pixel center
		// and the offsets.
		setCenterMC(this.mMapStatus.mCenterMap.mX, this.mMapStatus.mCenterMap.mY);	

		// Starts with no pending drag offset.
		setTranslationOffset(0, 0);
	}

	/**
	 * Set the view (canvas) size.
	 * @param width
	 * @param height
	 */
	public void setViewSize(int width, int height){
		this.mWidth  = width;
		this.mHeight = height;
		
		// Recalc. center, upper left corner and visible offset
		updateViewParams();
	}

	/**
	 * Define the center of the view in pixels
	 * @param x center (x)
	 * @param y center (y)
	 */
	private void setCenter(int x, int y){
		// Callers pass mercator center divided by meters per pixel, truncated toward zero. For
		// example, 1000 m at 2.5 m/px gives 400. A zero meters-per-pixel makes an infinite
		// quotient, which the int cast turns into Integer.MAX_VALUE.
		this.mCenter[0] = x;
		this.mCenter[1] = y;
		
		// Recalc. the upper left corner from center
		calcViewFromCenter();
	}
	
	/**
	 * Method to set the center of the view by its center (use once at init. time or for test)
	 * @param x x pos (mercator) of the center img pixel
	 * @param y y pos (mercator) of the center img pixel
	 */
	public void setCenterMC(float x, float y){
		this.mMapStatus.mCenterMap.set(x, y);
		// Recalc. center, upper left corner and visible offset
		updateViewParams();
	}
	
	/**
	 * Method to set the visible offset
	 * @param visibleOffset
	 * 			Visible offset
	 */
	private final void setVisbleOffset(iwPoint visibleOffset) {
		this.mVisibleOffset.mX = visibleOffset.mX;
		this.mVisibleOffset.mY = visibleOffset.mY;
	}
	
	/**
	 * Method to get the visible offset 
	 * @return
	 * 		Visible offset
	 */
	public final iwPoint getVisibleOffset() {
		return this.mVisibleOffset;
	}

	/**
	 * Recalc. the view center, top, left and visible offset.
	 * Assume the center (map coordinates) has been set.
	 */
	public void updateViewParams(){
		
		// Center in pixels
		setCenter((int)(this.mMapStatus.mCenterMap.mX / mMapStatus.mMeterPerPixel.mX), (int)(this.mMapStatus.mCenterMap.mY / mMapStatus.mMeterPerPixel.mY));
		
		// The visible offset depends only on the view size and the tile counts, yet it is
		// recomputed on every center change too.
		this.calculateVisibleOffset();
	}
	
	/**
	 * Getter of center of the view.
	 * @param center
	 */
	public void getCenter(int center[]){
		center[0] = this.mCenter[0];
		center[1] = this.mCenter[1];
	}
	
	/**
	 * Getter of center of the view with offset.
	 * @param center
	 */
	public void getCenterWithOffset(int center[]){
		// Consider mirroring horizontal
		center[0] = (this.mCenter[0] + (int)this.mTranslOffset[0]) * mMirrorHorizontal;
		center[1] = this.mCenter[1] + (int)this.mTranslOffset[1];
	}
	
	/**
	 * Method to get center of the view
	 * as map coordinates 
	 * @return
	 * 		Center of view as mapcoordinates 
	 */
	public iwPointF getCenterMC(){
		return mMapStatus.mCenterMap;
	}
	

	/**
	 * Getter of view's top left corner
	 * with a translation offset.
	 * @param topleft
	 * 
	 */
	public void getTopLeftScreenPos(int topleft[]){
		// mTranslOffset is stored already mirrored, so it is added here without another sign flip.
		topleft[0] = this.getUpperLeftX() + (int)this.mTranslOffset[0];
		topleft[1] = this.getUpperLeftY() + (int)this.mTranslOffset[1];
	}
	
	/**
	 * Move the view centered with the given offset (in pixel).
	 * @param offsetX
	 * @param offsetY
	 */
	public void move(float offsetX, float offsetY){
		float offsetXMC;
		float offsetYMC;

		// Consider mirroring horizontal
		offsetX *= mMirrorHorizontal;

		iwPointF mpp = this.mMapStatus.mMeterPerPixel;

		// For example, dragging 10 px in x at 2.5 m/px moves the center by -25 m, because offsetX
		// was negated above.
		offsetXMC = offsetX * mpp.mX;
		offsetYMC = offsetY * mpp.mY;
		
		// move the center
		this.moveMC(offsetXMC, offsetYMC);	
		// Recomputes the pixel center from the moved mercator center.
		this.updateViewParams();
	}

	/**
	 * Method to move the view center
	 * @param offsetX
	 * 			x offset
	 * @param offsetY
	 * 			y offset
	 */
	private void moveMC(float offsetX, float offsetY){
		
		mMapStatus.mCenterMap.offset(offsetX, offsetY);
	}

	/**
	 * Project the points to the current relative to 
	 * the display coordinate system.
	 * Left Top (of current produced view to left top of the display = SF) 
	 * @param points
	 * 			Current coordinates
	 */
	public void project(int[] points) {
		// calculate current top
		int topY = (mHeight + MapViewImpl.VIEW_PADDING_Y) / 2;
		// Half the padded view size, truncated toward zero. A padded width of 801 gives leftX
		// -400, and a padded height of 601 gives topY 300.
		int leftX = -(mWidth + MapViewImpl.VIEW_PADDING_X) / 2;
		
		// consider mirrored horizontal
		points[0] += (this.mUpperLeft[0] + (int)mTranslOffset[0] - leftX) * mMirrorHorizontal;
		// Only points[0] and points[1] are shifted, in place.
		points[1] += this.mUpperLeft[1] + (int)mTranslOffset[1] - topY;
	}
	

	/**
	 * Translation offset (to handle touch event translation)
	 * @param dx
	 * @param dy
	 */
	public void setTranslationOffset(float dx, float dy){
		// consider mirrored horizontal
		mTranslOffset[0] = dx * mMirrorHorizontal;
		// The x offset is stored mirrored, so readers of mTranslOffset[0] get the negated drag.
		mTranslOffset[1] = dy;
	}
	
	/**
	 * Clears the translation offset with actual moving in center of mapstatus
	 */
	public void commitTranslationOffset(){
		// consider mirrored horizontal
		move(mTranslOffset[0] * mMirrorHorizontal, mTranslOffset[1]);
		
		// The extra mirroring above undoes the stored sign before move applies its own. The offset
		// is cleared afterwards so the same drag is not shown on top of the new center.
		setTranslationOffset(0, 0);
	}

	/**
	 * 
	 * @return The width of the canvas, in pixel.
	 */
	public int getWidth(){
		return this.mWidth;
	}
	
	/**
	 * 
	 * @return The height of the canvas, in pixel.
	 */
	public int getHeight(){
		return this.mHeight;
	}
	
	/**
	 * 
	 * @return The top-left X coordinate of the view, in pixel.
	 */
	public final int getUpperLeftX(){
		return mUpperLeft[0];
	}

	
	/**
	 * 
	 * @return The top-left Y coordinate of the view, in pixel.
	 */
	public final int getUpperLeftY(){
		return mUpperLeft[1];
	}
	
	
	/**
	 * 
	 * @return The translation offset value x in pixels
	 */
	public final int getTranslationOffsetX() {
		return (int)mTranslOffset[0];
	}
	
	
	/**
	 * 
	 * @return The translation offset value y in pixels
	 */
	public final int getTranslationOffsetY() {
		return (int)mTranslOffset[1];
	}
	
	
	

	/**
	 * 
	 * @return String containing infos about the view.
	 */
	public String toString(){
		final StringBuffer path = new StringBuffer();
		path.append("center(");
		path.append(mCenter[0]);
		path.append(",");
		path.append(mCenter[1]);
		path.append("), ");
		path.append("centerMC(");
		path.append(mMapStatus.mCenterMap.mX);
		path.append(",");
		path.append(mMapStatus.mCenterMap.mY);
		path.append("), ");
		path.append("viewSize(");
		path.append(mWidth);
		path.append(",");
		path.append(mHeight);
		path.append("), ");
		path.append("upperLeft(");
		path.append(mUpperLeft[0]);
		path.append(",");
		path.append(mUpperLeft[1]);
		path.append(")");
		  
		return path.toString();
	}

	/**
	 * Method to calculate the top left corner
	 * of the view
	 */
	private void calcViewFromCenter(){
		int upperLeftX, upperLeftY;
		
		// Integer halves, so an odd width of 801 places the left edge 400 px left of the center.
		int mLeftHalf = (mWidth / 2);
		int mUpperHalf = (mHeight / 2);
		
		upperLeftX = mCenter[0] - mLeftHalf;
		// Adding half the height makes the upper edge a larger y than the center.
		upperLeftY = mCenter[1] + mUpperHalf;
		
		mUpperLeft[0] = upperLeftX;
		mUpperLeft[1] = upperLeftY;
  	}
	
	/* ------------------------------------
	 * ---					 		    ---
	 * ---		Getter and Setter 		---
	 *    							    ---
	 * ------------------------------------
	 */
	
	/**
	 * Method to get the middle of the map
	 * @return
	 * 		Middle of the tiles displayed
	 */
	public Point<Integer> getMapCenterInView() {
		
		// Returns the same Point instance on every call, so a caller that keeps it sees later
		// recalculations.
		final Point<Integer> localCenter = mMapStatus.getCenterOfMap();
		mMapCenterInView.set(	localCenter.x - mVisibleOffset.mX,
								localCenter.y - mVisibleOffset.mY);
		return mMapCenterInView;
	}
	
	/**
	 * Method to calculate the visible offset
	 */
	private void calculateVisibleOffset() {
		// 256 = tile length in pixel
		this.mVisibleOffset.mX = (this.mMapStatus.mNoOfTilesX * iwMapsConstants.TILE_HORZ_PIXELS - this.mWidth) / 2;
		// For example, 3 tiles (768 px) against a view height of 600 gives 84. The offset turns
		// negative when the view is larger than the tile area.
		this.mVisibleOffset.mY = (this.mMapStatus.mNoOfTilesY * iwMapsConstants.TILE_VERT_PIXELS - this.mHeight) / 2;
	}
	
	
	/**
	 * Method to set the oblique view direction
	 * This parameter is of type byte and it determines
	 * the current viewing direction, valid values are:
	 * 0 = NORTH
	 * 1 = EAST
	 * 2 = SOUTH
	 * 3 = WEST 
	 */
	public void setObliqueDirection(byte direction) {
		
		// Any value outside 0 to 3 falls back to 0, north.
		if(direction >= 0 && direction <= 3) {
			mObliqueDirection = direction;
		} else {
			mObliqueDirection = 0;
		}
	}
	
	/**
	 * Method to get the direction of the current oblique view
	 * @return
	 * 		Direction of oblique view
	 */
	public final byte getObliqueDirection() {
		return mObliqueDirection;
	}
	
	/**
	 * Method to get the direction as character 
	 * of the current oblique view
	 * @return
	 * 		Direction of oblique view as character
	 */
	public Character getDirectionCharacter() {
		
		// dummy init with default view (n)orth 
		Character directionID = 'n';
		
		// Change accordingly to the current direction of the oblique view
		switch(mObliqueDirection) {
		
			case iwMapsConstants.NORTH:
				// north
				directionID = 'n';
				break;
			case iwMapsConstants.EAST:
				// east
				directionID = 'e';
				break;
			case iwMapsConstants.SOUTH:
				// south
				directionID = 's';
				break;
			case iwMapsConstants.WEST:
				// west
				directionID = 'w';
				break;
			// Never reached, because the setter is the only writer and keeps the value within 0 to
			// 3.
			default: 
				// north
				directionID = 'n';
				break;
		}
		
		return directionID;
	}
}
