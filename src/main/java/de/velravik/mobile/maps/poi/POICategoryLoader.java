package de.velravik.mobile.maps.poi;

/**
 * Interface that needs to get implemented in order to provide default
 * categories for a POIContainer. 
 */
public interface POICategoryLoader {
	/**
	 * Loads categories into a category registry.
	 * @return true if the categories could be loaded.
	 */
	boolean load();
}
