package de.velravik.mobile.maps.poi;

/**
 * Represents a category that can be used to classify points of interests.
 * 
 * @see POICategoryManager
 */
public class POICategory {

	private int mID;
	private String mDescription;
	private String mLayerName;
	
	/**
	 * The constructors are package-private, but any caller can still change an existing category
	 * through the public set method.
	 */
	POICategory() {
		
	}

	POICategory(int ID, String Description, String LayerName) {
		set(ID, Description, LayerName);
	}
	
	public void set(int ID, String Description, String LayerName) {
		mID = ID;
		mDescription = Description;
		mLayerName = LayerName;
	}

	public final int getID() {
		return mID;
	}

	public final String getDescription() {
		return mDescription;
	}
	
	public final String getLayerName() {
		return mLayerName;
	}

	/**
	 * Two POICategories are determined as equal if their ID matches.
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality compares the ID only and requires the exact same class. Description and layer
		// name are ignored, and a subclass instance is never equal to a POICategory.
		boolean res = false;
		if (obj != null) {
			if (obj == this)
				res = true;
			else if (obj.getClass().equals(this.getClass())) {
				POICategory other = (POICategory)obj;
				res = other.mID == this.mID;
			}
		}
		return res;
	}

	/**
	 * Equal categories share their ID, and so their hash code.
	 */
	@Override
	public int hashCode() {
		return mID;
	}

	/**
	 * Returns a string representation of this category.
	 */
	@Override
	public String toString() {
		return new String("POI Category: " + mID + ", " + mDescription + ", " + mLayerName);
	}
}
