/*
 * Regular grid tile whose ID holds Y in bits 0 to 23 and X in bits 24 to 47, each as a sign bit
 * plus 23 value bits. The level starts at bit 48 and the type sits in the top three bits. setID
 * and set(long) decode an ID and then split X and Y into the decimal parts that getFilename joins
 * into a path. set(int, int, byte, byte) leaves those parts as they were. getQuadKey derives a
 * base-4 key from the level and the grid bits.
 */
package de.velravik.mobile.maps.tiles;

import de.velravik.mobile.maps.utils.iwPoint;

/**
 * A regular grid tile.
 *
 * The file path of a tile splits each grid component into decimal parts
 * (ten-thousands, thousands, hundreds, tens and ones), giving one directory
 * level per part; see getFilename().
 */

public class RegularTile extends MapTile {

	// zoom level
	static final int cBitsForLevel = 5;
	static final int cBitShiftForLevel = (2*24);
	static final int cBitShiftForComponentX = (24);

	/**
	 * The value mask is this mask shifted right by one, which is 23 bits. A grid magnitude above
	 * 8388607 loses its high bits.
	 */
	static final long cComponentMask = ((1L << 24) - 1L); // 3 * 8bit components
	static final long cLevelMask = ((1L << cBitsForLevel) - 1L);


	/**
	 * These parts start at 0 and change only through setX and setY. Before any ID is decoded,
	 * getFilename therefore returns "0_0/0_0/0_0/0_0/0_0".
	 */
	int x0, x10, x100, x1000, x10000;
	int y0, y10, y100, y1000, y10000;
	int xAll, yAll;

	public RegularTile()
	{
		// Standard-Konstruktor;
	}

  public void project() {
  }

	public long getID()
	{
		return encode();
	}

	public void setID( long id )
	{
		decode(id);
		setX(mGridPosition.mX);
		setY(mGridPosition.mY);
	}

	// each grid component uses 23 value bits plus one sign bit
	private long encode()
	{
		long signbit;
		long tmp;

		signbit = 0L;
		int x = mGridPosition.mX;
		int y = mGridPosition.mY;
		if( x < 0 )
		{
			// Bit 47 is the top bit of the X slot. Example: x = -3 and y = 2 give (1<<47) |
			// (3<<24) | 2, plus the level and type bits.
			signbit = 1L << 47;
			x *= -1;
		}
		tmp = ((((long)x) & (cComponentMask >> 1)) << cBitShiftForComponentX) | signbit;

		signbit = 0L;
		if( y < 0 )
		{
			signbit = 1L << 23;
			y *= -1;
		}
		tmp = tmp | signbit | (((long)y) & (cComponentMask >> 1));

		tmp = tmp | (((long)mLevel) << cBitShiftForLevel);

		tmp = tmp | (((long)mType) << cBitShiftForType);

		return tmp;
	}

	private void decode( long id )
	{
		long signbit;
		long tmp;

		// Bit 23 is the sign of Y. The magnitude comes from the lower 23 bits and is negated when
		// the sign is set.
		signbit = id & (1L << 23);
		mGridPosition.mY = (int) (id & (cComponentMask >> 1));
		if( signbit > 0L )
			mGridPosition.mY *= -1;

		signbit = id & (1L << 47);
		tmp = id >> cBitShiftForComponentX;
		mGridPosition.mX = (int) (tmp & (cComponentMask >> 1));
		if( signbit > 0L )
			mGridPosition.mX *= -1;

		tmp = id & (cLevelMask << cBitShiftForLevel);
		mLevel = (byte) (tmp >> cBitShiftForLevel);

		tmp = id >> cBitShiftForType;
		mType = (byte) (tmp & cTypeMask);
	}

	/**
	 * Each level, from the highest bit down, adds one digit: '0', plus 1 if the X bit is set, plus
	 * 2 if the Y bit is set. For level 3, x = 3 (011) and y = 5 (101), the digits are '2', '1' and
	 * '3', giving "213". A level of 0 or less gives an empty string.
	 */
	private String decodeQuadKey() {
		int levelOfDetail = mLevel;
		final int tileX = mGridPosition.mX;
		final int tileY = mGridPosition.mY;

		StringBuffer quadKey = new StringBuffer();

		for (int i = levelOfDetail; i > 0; i--) {
			char digit = '0';

			int mask = 1 << (i - 1);
			if ((tileX & mask) != 0) {
				digit++;
			}
			if ((tileY & mask) != 0) {
				digit += 2;
			}

			quadKey.append(digit);
		}

		return quadKey.toString();
	}

	/**
	 * The key is rebuilt on every call, so it always matches the current level and grid position.
	 */
	public String getQuadKey() {
		mQuadKey = decodeQuadKey();
		return mQuadKey;
	}

	/**
	 * Only the grid position, level and type change here. Call setID or set(long) to refresh the
	 * parts that getFilename uses.
	 */
	public void set(int x, int y, byte level, byte type)
	{
		mGridPosition.set(x, y);
		mLevel = level;
		mType = type;
	}

	public String toString() {
		StringBuffer path = new StringBuffer();
		path.append("Tile: (" + "X:");
		path.append(mGridPosition.mX);
		path.append( ", Y:");
		path.append( mGridPosition.mY);
		path.append( ", Level:");
		path.append( mLevel);
		path.append( ", Type:");
		path.append( mType);
		path.append( ", Screen:(");
		path.append( mDrawPoint.mX);
		path.append( ",");
		path.append(mDrawPoint.mY);
		path.append(")");
		return path.toString();
	}

	public void set(long id) {
		decode( id );
		setX(mGridPosition.mX);
		setY(mGridPosition.mY);
	}
	private void setX(int value) {
		xAll = value;
		if (xAll < 0 && value % 10000 != 0) {
			// Java division truncates toward zero, so one is subtracted to keep the lower parts
			// non-negative: -12345 gives -2, then 7, 6, 5, 5. An exact -10000 gives -1, then 0s.
			x10000 = (value / 10000) - 1;
		} else {
			x10000 = value / 10000;
		}
		x1000 = (value - (x10000*10000)) / 1000;
		x100 = (value - (x10000*10000)-(x1000*1000)) / 100;
		x10 = (value - (x10000*10000)-(x1000*1000)-(x100*100)) / 10;
		x0 = (value - (x10000*10000)-(x1000*1000)-(x100*100)-(x10*10));
	}
	/**
	 * Works the same way as setX. For example, 678 splits into 0, 0, 6, 7 and 8.
	 */
	private void setY(int value) {
		yAll = value;
		if (value < 0 && value % 10000 != 0) {
			y10000 = (value / 10000) - 1;
		} else {
			y10000 = value / 10000;
		}
		y1000 = (value - (y10000*10000)) / 1000;
		y100 = (value - (y10000*10000)-(y1000*1000)) / 100;
		y10 = (value - (y10000*10000)-(y1000*1000)-(y100*100)) / 10;
		y0 = (value - (y10000*10000)-(y1000*1000)-(y100*100)-(y10*10));
	}
	/**
	 * Each directory pairs one decimal part of X with the same part of Y. With x = 12345 and y =
	 * 678, the path is "1_0/2_0/3_6/4_7/5_8".
	 */
	public String getFilename() {
		StringBuffer path = new StringBuffer();
		path.append(x10000);
		path.append("_");
		path.append(y10000);
		path.append("/");
		path.append(x1000);
		path.append("_");
		path.append(y1000);
		path.append("/");
		path.append(x100);
		path.append("_");
		path.append(y100);
		path.append("/");
		path.append(x10);
		path.append("_");
		path.append(y10);
		path.append("/");
		path.append(x0);
		path.append("_");
		path.append(y0);
		return path.toString();
	}

}
