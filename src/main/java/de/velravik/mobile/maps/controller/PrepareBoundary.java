package de.velravik.mobile.maps.controller;

import de.velravik.mobile.maps.utils.iwPoint;

public class PrepareBoundary {

	private final int mMax = 2000000;

	private final int mGermanyW = 200000;
	private final int mGermanyE = 700000;

	private final int mGermanyN = 600000;
	private final int mGermanyS = -200000;

	/**
	 * Each block holds four bounds in the order west, east, south, north. The world block is first
	 * and the Germany block starts at index 4.
	 */
	private final int[] mBoundary = {-mMax, mMax, -mMax, mMax, mGermanyW, mGermanyE, mGermanyS, mGermanyN};
		
	
	public PrepareBoundary() {

	}
	
	public boolean isInsideBoundary(iwPoint posSWMC, iwPoint posNEMC, int zoomLevel) {
		
		boolean rv = false;
		
		// select from earth or germany
		int offset = 0;
		if(zoomLevel > 3){
			offset = 4;
		}
		
		// ------------------------------------------
		// STRUCTURE - BOUNDARY
		// ------------------------------------------
		// The structure consists of two blocks
		// first block represents the complete earth on mercator coordinates
		// 		offset = 0, for less equals zoom level 3
		// second block represents roughly the germany on mercator coordinates 
		// 		offset = 4, for zoom level greater3
		// ------------------------------------------
		// SUBBLOCK
		// west, east, south, north
		// ------------------------------------------ 
		
		
		if(zoomLevel < 14){ 
			// The comparisons are strict, so a box touching a bound counts as outside. At zoom 14
			// and above the result is always false.
			if(	posSWMC.mX > mBoundary[offset]
			    && posNEMC.mX < mBoundary[offset + 1]
				    && posSWMC.mY > mBoundary[offset + 2]
				    && posNEMC.mY < mBoundary[offset + 3] ){
				
				rv = true;
			}
		}
		
		return rv;
	}

}
