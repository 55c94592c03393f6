/*
 * Ranks each cell of a sizeX by sizeY tile grid so that cells nearer the middle get lower numbers,
 * building the ranking whenever the size is set and reading it back in permute.
 */
package de.velravik.mobile.maps.controller;

public class TileLoadPermutation {

	int[][] mPerm;
	int mSizeX;
	int mSizeY;
	int mOffset;
	
	public TileLoadPermutation(int sizeX, int sizeY){
		resetSize(sizeX, sizeY);
	}

	public void resetSize(int sizeX, int sizeY){
		mSizeX = sizeX;
		mSizeY = sizeY;
		
		// ini. the permutation matrix
		int level0Size = mSizeX * mSizeY;
		mPerm = new int[4][mSizeX * mSizeY];
				
		mOffset = (-1);
		
		// calc. the permutation indices
        for (int dim = 0; dim < 4; dim++){
		
		int i = level0Size - 1;
		int minRow = 0;
		int minCol = 0;
		int maxRow = sizeY - 1;
		int maxCol = sizeX - 1;
		// Peels off the longer remaining side, row or column, and gives it the next descending
		// ranks; in a 3x3 grid the bottom row gets 8,7,6, the right column 5,4, the top pair 3,2,
		// then 1, and the centre ends at 0.
		while ( (i >= 0) && (maxRow >= minRow) && (maxCol >= minCol) ){
			 
			if ( (maxRow - minRow) >= (maxCol - minCol) ){ // direction y-axis
			
				// change direction if border condition fulfilled
				if (  (sizeY - maxRow - 1) <= minRow) {// -1 for diff. of dim
					for (int j = minCol; j <= maxCol; j++){
					mPerm[dim][sizeX * maxRow + j] = i--;
					}
				
					maxRow--;
				}else{
					for (int j = minCol; j <= maxCol; j++){
					mPerm[dim][sizeX * minRow + j] = i--;
					}
					
					minRow++;
				}
			} else{ // direction x-axis
				
				// change direction if border condition fulfilled
				if (  (sizeX - maxCol - 1) <= minCol) {// -1 for diff. of dim
					for (int j = minRow; j <= maxRow; j++){
					mPerm[dim][j * sizeX + maxCol] = i--;
					}
					
					maxCol--;
				}else{
					for (int j = minRow; j <= maxRow; j++){
					mPerm[dim][j * sizeX + minCol] = i--;
					}
					
					minCol++;
				}
			}
		}
        }
		
				
	}

	public int permute(int load, int dim) {
		if( dim > 3 ) dim = 3;
		if( dim < 0 ) dim = 0;
	
		// With dim clamped to 0..3 above, a load outside the grid returns -1 instead of throwing
		// an index error.
		return ((load < (mSizeX * mSizeY) && load >= 0) ? mPerm[dim][load] : -1);
	}
	
	public void reset(){
		mOffset = (-1);
	}
}
