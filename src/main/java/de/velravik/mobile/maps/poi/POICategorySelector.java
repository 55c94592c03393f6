package de.velravik.mobile.maps.poi;

import java.util.Vector;

/**
 * Maintains a selection of POI category IDs and builds URL parameters
 * for the selected categories via getURL and getIdentificationURL.
 */
public class POICategorySelector {

	private POICategoryManager mPOICatMng;
	/**
	 * Category IDs in the order they were selected. Selecting the same ID twice stores it twice.
	 */
	private Vector<Integer> mSelection;
	
	public POICategorySelector(POICategoryManager pcm) {
		mPOICatMng = pcm;
		mSelection = new Vector<Integer>(2);
	}
	
	/**
	 * Select a category to show the requested POI category on visualization.
	 * 
	 * @param categoryID
	 * @return false if no category with the given ID exists.
	 */
	public boolean selectByID(int categoryID) {
		boolean res = true;
		POICategory poiCat = mPOICatMng.findByID(categoryID);
		if (poiCat != null) {
			mSelection.add(Integer.valueOf(categoryID));
		} else {
			res = false;
		}
		
		return res;
	}
	
	/**
	 * Removes a category from the selection.
	 * 
	 * @param categoryID
	 */
	public void deselectByID(int categoryID) {
		if (mSelection.contains(categoryID)) {
			// Integer.valueOf is needed because remove(int) would remove by position instead of by
			// value. Only one occurrence is removed.
			mSelection.remove(Integer.valueOf(categoryID));
		}
	}
	
	public void deselectAll() {
		mSelection.clear();
	}
	
	/**
	 * Same effect as deselectAll.
	 */
	public void reset() {
		mSelection.clear();
	}
	
	/**
	 * Retrieve the selection result.
	 * 
	 * @return true if any category is selected.
	 */
	public boolean isSelectionAvailable() {
		return mSelection.size() > 0;
	}
	
	/**
	 * Builds the layer parameters for the selected categories.
	 */
	public String getURL() {
		StringBuffer url = new StringBuffer();
		int selSize = mSelection.size();
		// Numbering follows the selection position. Example: with IDs 3 and 5 selected and the
		// default categories loaded, the result is "layerPOITA1=Restaurant&layerPOITA2=Hotel". An
		// ID no longer in the manager is skipped, and its number is left out.
		for (int selIdx=0;selIdx<selSize;selIdx++) {
			int catID = mSelection.get(selIdx).intValue();
			POICategory poiCat = mPOICatMng.findByID(catID);
			if (poiCat != null) {
				// delimiter
				if (url.length() > 0)
					url.append("&");
				url.append("layerPOITA");
				url.append((selIdx+1));
				url.append("=");
				url.append(poiCat.getLayerName());
			}
		}
		return url.toString();
	}

	/**
	 * Builds the identification string for the selected categories.
	 */
	public String getIdentificationURL() {
		StringBuffer url = new StringBuffer();
		int selSize = mSelection.size();
		// Every entry ends with ";". Example: a single selected Restaurant category gives
		// "1,POITA0,POITA0,Restaurant,5;".
		for (int selIdx=0;selIdx<selSize;selIdx++) {
			int catID = mSelection.get(selIdx).intValue();
			POICategory poiCat = mPOICatMng.findByID(catID);
			if (poiCat != null) {
				url.append((selIdx+1));
				url.append(",POITA");
				url.append(selIdx);
				url.append(",POITA");
				url.append(selIdx);
				url.append(",");
				url.append(poiCat.getLayerName());
				url.append(",5;");
			}
		}

		return url.toString();
	}
	
	public int size() {
		return mSelection.size();
	}
}
