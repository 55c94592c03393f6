package de.velravik.mobile.maps.poi;

import de.velravik.mobile.maps.utils.iwPointF;

import java.util.Vector;

public class POIContainer {

	/**
	 * The counter only grows, so generated IDs are never reused after removal. An ID set by the
	 * caller can still equal a later generated one.
	 */
	int mIDCounter = 0;
	
	private Vector<POI> mPOIs = new Vector<POI>();

	/**
	 * Insert a new POI into the container. A POI without a valid ID gets
	 * the next free ID assigned.
	 * 
	 * @param poi
	 *            point of interest
	 * @return id of the inserted POI or -1 if the POI could not be inserted
	 */
	public int insertPOI(POI poi) {
		int resId = -1;

		// poi check
		if (checkPOI(poi) == 0) {
			if (!poi.isValidID()) {
				mIDCounter++;
				// The ID is written into the caller's POI object itself.
				poi.setID(mIDCounter);
			}

			mPOIs.addElement(poi);

			resId = poi.getID();
		}

		return resId;
	}

	/**
	 * Removes the first POI with the given ID.
	 * 
	 * @param id
	 */
	public void removePOI(int id) {
		// If several POIs share the ID, only the first is removed.
		for (int idx = 0; idx < mPOIs.size(); idx++) {
			POI poi = mPOIs.elementAt(idx);
			if (poi.getID() == id) {
				mPOIs.removeElementAt(idx);
				break;
			}
		}
	}

	public void removeAllPOI() {
		mPOIs.removeAllElements();
	}

	/**
	 * 
	 * @param poi
	 * @return 0 if the POI has a valid geo-position, otherwise -1
	 */
	private int checkPOI(POI poi) {
		int retVal = 0;

		if (!poi.isValidGeoPosition())
			retVal = -1;

		return retVal;
	}

	/**
	 * Retrieves the POI which is the next point near to clickedPosMC.
	 * 
	 * @param clickedPosMC
	 *            clicked screen coordinate transformed to MapCoordinates
	 * @param clickRadius
	 *            maximum distance in map-coordinates from the clicked point to
	 *            the next POI
	 * @return nearest POI object refence or null if none found
	 */
	public POI clickedPOI(iwPointF clickedPosMC, int clickRadius) {
		POI rsPOI = null;
		int rsPOIIdx = -1;
		double dist2Closest = Double.MAX_VALUE;
		// switch to square because the computing of the distance
		clickRadius = (int) Math.pow(clickRadius, 2);

		for (int pIndex = 0; pIndex < mPOIs.size(); pIndex++) {
			POI actPOI = mPOIs.elementAt(pIndex);
			double actDist = clickedPosMC.sqDistanceTo(actPOI
					.getGeoPosition());
			// is POI nearer than relevant POIs
			if (actDist <= dist2Closest && actDist <= clickRadius) {
				dist2Closest = actDist;
				rsPOIIdx = pIndex;
			}
		}
		if (rsPOIIdx != -1) {
			rsPOI = mPOIs.get(rsPOIIdx);
		}

		return rsPOI;
	}

	public int size() {
		return mPOIs.size();
	}

	public POI elementAt(int index) {
		return mPOIs.elementAt(index);
	}

}
