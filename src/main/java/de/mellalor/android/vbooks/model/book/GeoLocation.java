/*
 * Latitude and longitude kept as strings, with empty strings meaning no position. The no-argument
 * constructor produces that unset state, and the copy constructor duplicates another instance's
 * values.
 */
package de.mellalor.android.vbooks.model.book;

public final class GeoLocation {
	
	private final String latitude;
	private final String longitude;
	
	public GeoLocation() {
		this.latitude = "";
		this.longitude = "";
	}
	
	public GeoLocation(String latitude, String longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public GeoLocation(GeoLocation other) {
		this.latitude = other.latitude;
		this.longitude = other.longitude;
	}
	
	public String getLatitude() {
		return this.latitude;
	}

	public String getLongitude() {
		return this.longitude;
	}

	public boolean isSet() {
		// Both values must be non-empty; one coordinate alone still counts as unset.
		return  (this.latitude.length() > 0) && (this.longitude.length() > 0);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof GeoLocation)) {
			return false;
		}
		
		GeoLocation other = (GeoLocation) o;
		// Comparison is by exact text, so "52.5" and "52.50" are different locations.
		if (!this.latitude.equals(other.latitude)) {
			return false;
		}
		if (!this.longitude.equals(other.longitude)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares, so equal objects get equal hash
		// codes.
		int result = 17;
		result = 31 * result + this.latitude.hashCode();
		result = 31 * result + this.longitude.hashCode();
		return result;
	}
}
