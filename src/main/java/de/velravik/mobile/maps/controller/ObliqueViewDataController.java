package de.velravik.mobile.maps.controller;

import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.mobile.maps.utils.CentralProjection;
import de.velravik.mobile.maps.utils.ObliqueCamera;
import de.velravik.mobile.maps.utils.ProjectionExtractorForJson;

/**
 * Downloads the oblique view catalog, cuts the JSON out of the wrapping script call and parses it
 * into a central projection. The listener gets the parse result.
 */
public class ObliqueViewDataController {
	
	// Catalog URL
	private String mCatalogURL;
	
	// Recieved response from the server comprising the JSON string
	// Indicated by a javascript -> callerObject.loadedText = ( JSON );
	private String mCatalogResponseRAW;
	
    // Catalog
    private String mJson;
    // CentralProjection
    private CentralProjection mCentralProjection;
    
    // Projection extractor (To parse the JSON)
 	private ProjectionExtractorForJson mProjectionExtractor = new ProjectionExtractorForJson(); 
	
    // Reference to the listener
	private ObliqueViewDataControllerListener listener; 

    // Constructor
    /**
     * Constructor of the class. The listener is notified
     * when the data were loaded.
     */
    public ObliqueViewDataController(ObliqueViewDataControllerListener listener) {
    	this.listener = listener;
    }

    /* ---------------------------------------
	 * ---					 		       ---
	 * --- 	    Getter &	 		       ---
	 * --- 		Setter methods 		       ---
	 * --- 						 	       ---
	 * ---------------------------------------
	 */
    
    /**
	 * Getter method to obtain the central projection
	 * extracted from the catalog.
	 * 
	 * @return
	 * 		Central projection
	 */
	public final CentralProjection getProjection() {
		return mCentralProjection;
	}
    
	/**
	 * Method to get the catalog URL
	 */
	public final String getCatalogURL() {
		return mCatalogURL;
	}

	/**
	 * Method to set the catalog URL
	 * @param catalogURL
	 */
	public final void setCatalogURL(String catalogURL) {
		this.mCatalogURL = catalogURL;
	}

	/* ---------------------------------------
	 * ---					 		       ---
	 * --- 		  Helper methods 		   ---
	 * --- 						 	       ---
	 * ---------------------------------------
	 */
	
	/**
	 * Method to reset the ObliqueViewDataController
	 */
	public void reset() {
		// Clears the loaded results but keeps the catalog URL and the listener.
		init();
	}
	
	/**
	 * Method to load the needed data from the 
	 * oblique view catalog.
	 */
	public void loadData() {
		
		// init the view
		init();
		
		// Query the catalog 
		queryCatalog();
	}

	/**
	 * Method to initialize the ObliqueViewDataController
	 */
	private void init() {
		
		// Cleanup
		mCentralProjection = null;
		mCatalogResponseRAW = null;
		mJson = null;
	}
	
	/**
	 * Method to query the catalog
	 */
	private void queryCatalog() {

		// If a second loadData starts before this callback runs, init clears the fields first, but
		// this earlier callback can still overwrite them. On a download error the listener hears
		// that nothing was loaded, and the projection stays null.
		DownloadTask download = new DownloadTask(new DownloadListener() {
			
			// Define the action triggered when the download is finished
			public void downloadFinished(String httpResponse, Object data) {
				// set the response raw
				mCatalogResponseRAW = httpResponse;
				
                // extract the string of the underlying json
                // and parse it to extract the projection
                extractJsonString();
                // mJson is still null here when no parenthesised text was found, since init
                // cleared it and the extraction result is not checked.
                mProjectionExtractor.setInput(mJson);
                boolean ok = mProjectionExtractor.extract();
                // get projection object
                mCentralProjection = mProjectionExtractor.getCentralProjection();
				
                // notify the listener
                listener.dataLoaded(ok);
			}
			
			// Define the action triggered when the download is erroneous
			public void downloadError(int errorCode, Object data) {
				listener.dataLoaded(false);
			}
		});
		
		// start the download
		download.startDownload(mCatalogURL);
	}
	
	/**
	 * Method to extract the catalog raw string
	 * and setting the mJson String accordingly
	 */
	private boolean extractJsonString() {
		boolean success = false;
		
		// Without the marker, indexOf gives -1, so the search below starts at the beginning of the
		// response.
		int idx = mCatalogResponseRAW.indexOf("callerObject.loadedText");
		// The +1 skips past "(". If no "(" exists, idx becomes 0.
		idx = mCatalogResponseRAW.indexOf("(",idx + 1) + 1;
		// The JSON ends at the first ")" after the opening one, so a ")" inside the JSON text
		// would cut it short.
		int ci = mCatalogResponseRAW.indexOf(")",idx + 1);
		// Fails when no closing ")" exists, because ci is then -1.
		if(idx < ci) {
			mJson = mCatalogResponseRAW.substring(idx, ci);
			success = true;
		}
		
		return success;
	}

	/**
	 * Method to get the oblique camera object of
	 * the current loaded and extracted catalog
	 * @return
	 * 		ObliqueCamera
	 */
	public ObliqueCamera getObliqueCamera() {
		ObliqueCamera cam = null;
		
		// if the central projection data exist then
		// delegate the request directly to get the
		// already retrieved camera object
		if(mCentralProjection != null) {
			// Stays null until a download has finished and produced a projection.
			cam = mCentralProjection.getObliqueCamera();
		}
		
		return cam;
	}
}
