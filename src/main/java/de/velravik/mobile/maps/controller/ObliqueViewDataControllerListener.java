package de.velravik.mobile.maps.controller;

/**
 * 
 *
 * The interface is intended to define callbacks for events
 * triggered by the ObliqueView Data Controller
 *
 */
public interface ObliqueViewDataControllerListener {
	
	
	/**
	 * Callback method being used to notifiy
	 * that the related data were loaded.
	 */
	public void dataLoaded(boolean dataLoaded);

}
