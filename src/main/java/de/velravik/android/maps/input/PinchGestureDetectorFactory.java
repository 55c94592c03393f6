/*
 * Chooses a pinch detector by platform API level and creates it through reflection, so
 * RealPinchGestureDetector is loaded only on level 8 or higher.
 */
package de.velravik.android.maps.input;

import java.lang.reflect.Constructor;

import android.content.Context;
import android.os.Build;

import de.velravik.android.maps.MapView;

public abstract class PinchGestureDetectorFactory {
	private PinchGestureDetectorFactory() { }

	public static PinchGestureDetectorI createPinchGestureDetector(Context context, MapView mapViewI) {
		String className = PinchGestureDetectorI.class.getPackage().getName() + ".";

		// The SDK level is a string; "7" parses to 7 and selects the dummy detector.
		if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
			className += "RealPinchGestureDetector";
		} else {
			className += "DummyPinchGestureDetector";
		}

		try {
			Class<?> classObject = Class.forName(className);
			Constructor<?> constructor = classObject.getConstructor(new Class[] { Context.class, MapView.class });
			return (PinchGestureDetectorI) constructor.newInstance(context, mapViewI);
		} catch (Exception e) {
			// Reflection failures surface as unchecked exceptions.
			throw new RuntimeException(e);
		}
	}
}
