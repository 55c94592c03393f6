/*
 * Value object pairing a city name with a GeoLocation. Two instances are equal when both fields
 * are equal, and hashCode combines the same two fields so equal objects hash alike.
 */
package de.mellalor.android.vbooks.model.book;

public final class BookLocation {
	
	private final String city;
	private final GeoLocation geoLocation;
	
	public BookLocation(String city, GeoLocation geoLocation) {
		this.city = city;
		this.geoLocation = geoLocation;
	}
	
	public String city() {
		return this.city;
	}
	
	public GeoLocation geoLocation() {
		return this.geoLocation;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof BookLocation)) {
			return false;
		}
		
		BookLocation other = (BookLocation) o;
		// Both fields are dereferenced, so a location created with a null city or geoLocation
		// throws NullPointerException here and in hashCode.
		if (!this.city.equals(other.city)) {
			return false;
		}
		if (!this.geoLocation.equals(other.geoLocation)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + this.city.hashCode();
		result = 31 * result + this.geoLocation.hashCode();
		return result;
	}
}
