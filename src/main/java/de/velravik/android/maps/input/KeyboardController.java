package de.velravik.android.maps.input;

import android.view.KeyEvent;

import de.velravik.android.maps.MapView;
import de.velravik.mobile.maps.constants.iwMapsConstants;

/**
 * This class provides the functionality to control the map using keys.
 * 
 */
public class KeyboardController implements iwMapsConstants {

	/**
	 * MapViewI interface, holds reference to API.
	 */
	private MapView mMapViewI;

	/**
	 * Constructs a new keyboard controller.
	 * 
	 * @param mapViewI
	 *            the map view interface reference
	 */
	public KeyboardController(MapView mapViewI) {
		mMapViewI = mapViewI;
	}

	/**
	 * This method handles keyboard events.
	 * 
	 * @param keyCode
	 *            the code of the keyboard which has been pushed
	 * @param event
	 *            the event to be handled
	 * 
	 * @return true if the event has been recognized
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Starts as consumed; only the default branch clears it, so unknown keys return false and
		// can be handled elsewhere.
		boolean consumed = true;

		// Keys a, h, b and r pass the map type codes 1, 2, 3 and 0. Keys i and o zoom by one
		// step.
		switch (keyCode) {
		case KeyEvent.KEYCODE_A:
			// 'a'
			mMapViewI.changeMapType(MAPTYPE_AIR);

			break;
		case KeyEvent.KEYCODE_B:
			// 'b'
			mMapViewI.changeMapType(MAPTYPE_OBLIQUE);

			break;
		case KeyEvent.KEYCODE_H:
			// 'h'
			mMapViewI.changeMapType(MAPTYPE_HYBRID);

			break;
		case KeyEvent.KEYCODE_I:
			// 'i'
			mMapViewI.zoomIn();
			break;
		case KeyEvent.KEYCODE_O:
			// 'o'
			mMapViewI.zoomOut();
			break;
		case KeyEvent.KEYCODE_R:
			// 'r'
			mMapViewI.changeMapType(MAPTYPE_ROADMAP);

			break;
		default:
			consumed = false;
			break;
		}

		return consumed;
	}
}
