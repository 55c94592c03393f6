package de.velravik.mobile.maps.utils;

/**
 * Projection of a prepared oblique image: the map position (meters) of its centre pixel, its
 * scale and size, the camera that took it, and how far the view has been moved over it since the
 * catalog was loaded (in pixels).
 */
public class CentralProjection {

	private boolean mAvailable;
	private ObliqueCamera mCamera = new ObliqueCamera();
	private double mCenterX;
	private double mCenterY;
	private double mMeterPerPixelX;
	private double mMeterPerPixelY;
	private int mWidth;
	private int mHeight;

	private float mMovedX;
	private float mMovedY;
	private final Point<Integer> mMoved = new Point<Integer>(0, 0);

	void set(boolean available, double centerX, double centerY, double mppX, double mppY, int width, int height) {
		mAvailable = available;
		mCenterX = centerX;
		mCenterY = centerY;
		mMeterPerPixelX = mppX;
		mMeterPerPixelY = mppY;
		mWidth = width;
		mHeight = height;
	}

	void setCamera(float latitude, float longitude, float altitude) {
		mCamera.mLatitude = latitude;
		mCamera.mLongitude = longitude;
		mCamera.mAltitude = altitude;
	}

	public boolean isOblqiueViewAvailable() {
		return mAvailable;
	}

	/**
	 * Null when the catalog offers no oblique image here.
	 */
	public ObliqueCamera getObliqueCamera() {
		return mAvailable ? mCamera : null;
	}

	/**
	 * Accumulated move in whole pixels, never null.
	 */
	public Point<Integer> getMoved() {
		mMoved.set(Math.round(mMovedX), Math.round(mMovedY));
		return mMoved;
	}

	public void move(float dx, float dy) {
		mMovedX += dx;
		mMovedY += dy;
	}

	public void resetMoveVector() {
		mMovedX = 0;
		mMovedY = 0;
	}

	/**
	 * Map position in meters of a pixel of the prepared image, taking the move into account. Image
	 * y grows downward, map y upward.
	 */
	public Point<Double> pixelToMeter(Point<Integer> pixel) {
		Point<Integer> moved = getMoved();
		double x = mCenterX + (pixel.x + moved.x - mWidth / 2.0) * mMeterPerPixelX;
		double y = mCenterY - (pixel.y + moved.y - mHeight / 2.0) * mMeterPerPixelY;
		return new Point<Double>(x, y);
	}

	/**
	 * True once the position is more than a quarter of the map size away from the image centre.
	 */
	public boolean needsReload(Point<Double> position, Size mapSizeMeters) {
		return Math.abs(position.x - mCenterX) > mapSizeMeters.width / 4.0
				|| Math.abs(position.y - mCenterY) > mapSizeMeters.height / 4.0;
	}
}
