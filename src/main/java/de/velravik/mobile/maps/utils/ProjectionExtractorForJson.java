/*
 * Parses the catalog JSON given to setInput into a new CentralProjection on each extract call.
 * getCentralProjection returns that result until the next extract.
 */
package de.velravik.mobile.maps.utils;

import org.json.JSONObject;

/**
 * Reads the oblique view catalog, e.g.
 * {"available":true,"center":{"x":..,"y":..},"meterPerPixel":{"x":..,"y":..},
 * "size":{"width":..,"height":..},"camera":{"lat":..,"lon":..,"alt":..}}.
 */
public class ProjectionExtractorForJson {

	private String mInput;
	private CentralProjection mProjection;

	public void setInput(String input) {
		mInput = input;
	}

	/**
	 * False when there is no input or it is not a catalog; the projection is then null.
	 */
	public boolean extract() {
		// Cleared first, so a failed call never leaves the previous projection behind.
		mProjection = null;
		if (mInput == null)
			return false;
		try {
			JSONObject json = new JSONObject(mInput);
			CentralProjection projection = new CentralProjection();
			// "available" is required; when it is false the projection keeps its defaults, reports
			// no oblique view, and extract still returns true.
			boolean available = json.getBoolean("available");
			if (available) {
				JSONObject center = json.getJSONObject("center");
				JSONObject mpp = json.getJSONObject("meterPerPixel");
				JSONObject size = json.getJSONObject("size");
				JSONObject cam = json.getJSONObject("camera");
				// A missing object or field among the four throws, and the catch returns false
				// with the projection still null.
				projection.set(true, center.getDouble("x"), center.getDouble("y"), mpp.getDouble("x"), mpp.getDouble("y"),
						size.getInt("width"), size.getInt("height"));
				projection.setCamera((float) cam.getDouble("lat"), (float) cam.getDouble("lon"), (float) cam.getDouble("alt"));
			}
			mProjection = projection;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public CentralProjection getCentralProjection() {
		return mProjection;
	}
}
