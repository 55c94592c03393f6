package de.velravik.mobile.maps.poi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import de.velravik.android.maps.graphics.MapViewImpl;
import de.velravik.mobile.maps.controller.iwMapStatus;
import de.velravik.mobile.maps.utils.iwPoint;

/**
 * POIRenderer takes care of drawing the POIs of a POI container that lie
 * within the visible map area, as described by a map status instance.
 */
public class POIRenderer {

	// POI logging handle
	private static final String LOG_TAG = "PoiRenderer";

	/* external reference (map status) */
	iwMapStatus mMapStatus;

	POIContainer mPOIs;

	/**
	 * Constructs a new handler.
	 * 
	 * @param mapStatus
	 *            current map status
	 * @param pc
	 *            pointer to current POI container reference.
	 */
	public POIRenderer(iwMapStatus mapStatus, POIContainer pc) {
		mMapStatus = mapStatus;
		mPOIs = pc;
	}


	public void draw(Canvas canvas, Paint paint, int[] camPos, float camScale, int centerX,
			int centerY, float azimuth) {
		// local handles
		int screenX, screenY;
		int poiMapX, poiMapY;

		// POI object
		POI actPOI;
		if (mPOIs.size() > 0) {
			// Bounds reach a full view width and height in map units on each side of the center,
			// twice the visible extent. The strict comparisons below exclude POIs exactly on a
			// bound.
			double mapXFrom = mMapStatus.mCenterMap.mX - mMapStatus.mWidth * mMapStatus.mMeterPerPixel.mX;
			double mapXTo = mMapStatus.mCenterMap.mX + mMapStatus.mWidth * mMapStatus.mMeterPerPixel.mX;
			double mapYFrom = mMapStatus.mCenterMap.mY - mMapStatus.mHeight * mMapStatus.mMeterPerPixel.mY;
			double mapYTo = mMapStatus.mCenterMap.mY + mMapStatus.mHeight * mMapStatus.mMeterPerPixel.mY;

			// for each POI on screen
			for (int curPOIIdx = 0; curPOIIdx < mPOIs.size(); curPOIIdx++) {
				actPOI = mPOIs.elementAt(curPOIIdx);

				if (actPOI.getGeoPositionX() > mapXFrom && actPOI.getGeoPositionX() < mapXTo) {
					if (actPOI.getGeoPositionY() > mapYFrom
							&& actPOI.getGeoPositionY() < mapYTo) {
						// draw POI on the canvas
						iwPoint mcPOI = mMapStatus.calcScreenCoordinate(actPOI
								.getGeoPositionX(), actPOI.getGeoPositionY());

						poiMapX = mcPOI.mX;
						poiMapY = mcPOI.mY;

						// position relative to the camera, y-axis inverted
						poiMapX -= camPos[0];
						poiMapY -= camPos[1];
						// Negation flips the y axis relative to the camera.
						poiMapY *= -1;

						// scale around the given center
						poiMapX -= centerX;
						poiMapY -= centerY;
						poiMapX = (int) (poiMapX * camScale);
						poiMapY = (int) (poiMapY * camScale);
						poiMapX += centerX;
						poiMapY += centerY;

						// Shifts the image so that its local center pixel lands on the POI
						// position.
						screenX = poiMapX - actPOI.getLocalCenterX();
						screenY = poiMapY - actPOI.getLocalCenterY();

						screenX -= MapViewImpl.VIEW_PADDING_X / 2;
						screenY -= MapViewImpl.VIEW_PADDING_Y / 2;

						// A POI passing the bounds check must have an image. A rotated copy is
						// created for each POI on every draw.
						Bitmap src = actPOI.getImage();
						Matrix matrix = new Matrix();
						matrix.postRotate(azimuth);
						Bitmap rotatedBMP = Bitmap.createBitmap(src, 0, 0, src
								.getWidth(), src.getHeight(), matrix, true);
						canvas.drawBitmap(rotatedBMP, screenX, screenY, paint);
					}
				}
			}
		}

	}
}
