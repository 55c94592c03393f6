package de.velravik.mobile.maps.poi;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Some POI categories may easy the navigation for a user because POI
 * categories helping to focus the displayed POIs to a more intersting amount.
 * Create and administrate new POI categories using this class. 
 */
public class POICategoryManager {

	/**
	 * Keeps insertion order and allows duplicate IDs; the find methods return the first match.
	 */
	private Vector<POICategory> mData;
	
	public POICategoryManager() {
		mData = new Vector<POICategory>(30);
	}
	
	/**
	 * Removes all {@link POICategory} from the list. The list is empty after
	 * invoking this method, and {@link #size()} returns zero.
	 */
	public void clear() {
		mData.clear();
	}
	
	/**
	 * Adds a category to the list.
	 * 
	 * @param poiCat
	 */
	public void insert(POICategory poiCat) {
		mData.add(poiCat);
	}
	
	/**
	 * Returns the category at the given index, or null if the index is
	 * past the end of the list.
	 * 
	 * @param index
	 */
	public POICategory getAt(int index) {
		// Only the upper bound is checked, so a negative index makes Vector.get throw
		// ArrayIndexOutOfBoundsException.
		return (index < mData.size()) ? mData.get(index) : null;
	}
	
	/**
	 * Get number of categories in the list
	 */
	public final int size() {
		return mData.size();
	}
	
	/**
	 * Returns the first category with the given ID, or null if none matches.
	 * 
	 * @param ID
	 */
	public POICategory findByID(int ID) {
		Iterator<POICategory> iPOI = mData.iterator();
		while(iPOI.hasNext()) {
			POICategory poiCat = iPOI.next();
			if (poiCat.getID() == ID) {
				return poiCat;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first category whose layer name matches ignoring case,
	 * or null if none matches.
	 * 
	 * @param layerName
	 */
	public POICategory findByLayerName(String layerName) {
		Iterator<POICategory> iPOI = mData.iterator();
		while(iPOI.hasNext()) {
			POICategory poiCat = iPOI.next();
			// Every category needs a non-null layer name, and the argument must be non-null;
			// otherwise this throws NullPointerException.
			if (poiCat.getLayerName().compareToIgnoreCase(layerName) == 0) {
				return poiCat;
			}
		}
		return null;
	}
	
	/**
	 * Returns all categories of POI.
	 */
	public Collection<POICategory> getCategories() {
		// Returns the live internal vector, so changes made through it change this manager.
		return mData;
	}
	
	
}
