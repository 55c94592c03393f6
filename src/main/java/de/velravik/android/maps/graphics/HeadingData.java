package de.velravik.android.maps.graphics;

/**
 * Information about a heading.
 * 
 */
public class HeadingData {

	/** The data for a heading */
	private float heading;

	/** The timestamp of the heading */
	private long dateTS;

	/**
	 * Getter for the heading.
	 * 
	 * @return The heading
	 */
	public float getHeading() {
		return heading;
	}

	/**
	 * Setter for the heading.
	 * 
	 * @param heading The heading
	 */
	public void setHeading(float heading) {
		// Both fields are stored exactly as given. No range check, wrapping or unit conversion is
		// applied to the heading or the time stamp.
		this.heading = heading;
	}

	/**
	 * Getter for the time stamp.
	 * 
	 * @return The time stamp
	 */
	public long getDateTS() {
		return dateTS;
	}

	/**
	 * Setter for the time stamp.
	 * 
	 * @param dateTS The time stamp
	 */
	public void setDateTS(long dateTS) {
		this.dateTS = dateTS;
	}

}
