package de.velravik.mobile.maps.poi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import de.velravik.android.maps.GeoAddress;
import de.velravik.android.maps.utils.ProjectedPoint;
import de.velravik.mobile.maps.utils.iwPointF;

/**
 * This class represents points of interest (POI) with location and an image.
 * 
 * @see POIContainer
 */
public class POI {

	/** Indicates that the caller will be pointed to the left. */
	public static int LEFT = 1;

	/** Indicates that the caller will be pointed to the center horizontally. */
	public static int CENTER_HORIZONTAL = 2;

	/** Indicates that the caller will be pointed to the right. */
	public static int RIGHT = 4;

	/** Indicates that the caller will be pointed to the top side. */
	public static int TOP = 8;

	/** Indicates that the caller will be pointed to the center vertically. */
	public static int CENTER_VERTICAL = 16;

	/** Indicates that the caller will be pointed to the bottom side. */
	public static int BOTTOM = 32;

	private String name;
	private String description;
	private String street;
	private String houseNumber;
	private String postCode;
	private String city;
	private String eMail;
	private String http;
	private String telNo;
	private String imagePath;

	/**
	 * NaN means "no position yet". isValidGeoPosition stays false until both coordinates are set,
	 * and POIContainer.insertPOI rejects the POI until then.
	 */
	private float geoPosX = Float.NaN, geoPosY = Float.NaN;
	private byte zoomLevelMin = 0, zoomLevelMax = 16;

	private Bitmap image; // temp image Handle

	// Handling for local center point
	private int localCenterX = 0;
	private int localCenterY = 0;
	/**
	 * Bit flags that combine one horizontal flag (LEFT, CENTER_HORIZONTAL, RIGHT) with one
	 * vertical flag (TOP, CENTER_VERTICAL, BOTTOM). See initLocalCenter.
	 */
	private int localCenterMode;

	/**
	 * -1 marks an unassigned ID. POIContainer.insertPOI replaces it with its next counter value.
	 */
	private int id = -1;

	public POI() {
		// LEFT | TOP puts the image's top-left corner on the position. There is no image yet, so
		// both offsets stay 0.
		setLocalCenterMode(LEFT | TOP);
	}

	/**
	 * Constructs a new POI with a given GeoAddress.
	 * 
	 * @param address
	 *            address of POI.
	 */
	public POI(GeoAddress address) {
		this.geoPosX = address.getActGeoPointX();
		this.geoPosY = address.getActGeoPointY();
		this.street = address.getActStreet();
		this.houseNumber = address.getActHouseNumber();
		this.postCode = address.getActPostCode();
		this.city = address.getActCity();
		setLocalCenterMode(LEFT | TOP);
	}

	/**
	 * Unlike the constructor, this keeps the current local center mode and offsets.
	 */
	public void setAddress(GeoAddress address) {
		this.geoPosX = address.getActGeoPointX();
		this.geoPosY = address.getActGeoPointY();
		this.street = address.getActStreet();
		this.houseNumber = address.getActHouseNumber();
		this.postCode = address.getActPostCode();
		this.city = address.getActCity();
	}

	@Override
	public String toString() {
		// Every field after the name starts on a new line, so a POI without a name yields text
		// beginning with a newline. Example: street "Main", house number "5", post code "123",
		// city "X" gives "\nMain 5\n123 X".
		StringBuffer msg = new StringBuffer();
		if (name != null) {
			msg.append(name);
		}
		if (description != null) {
			msg.append("\n");
			msg.append(description);
		}

		if (street != null && street.length() > 0) {
			msg.append("\n");
			msg.append(street);
			msg.append(" ");
			if (houseNumber != null && houseNumber.length() > 0) {
				msg.append(houseNumber);
			}
		}
		if (city != null && city.length() > 0) {
			msg.append("\n");
			if (postCode != null && postCode.length() > 0) {
				msg.append(postCode);
				msg.append(" ");
			}
			msg.append(city);
		}
		if (eMail != null && eMail.length() > 0) {
			msg.append("\n");
			msg.append(eMail);
		}
		if (http != null && http.length() > 0) {
			msg.append("\n");
			msg.append(http);
		}
		if (telNo != null && telNo.length() > 0) {
			msg.append("\n");
			msg.append(telNo);
		}
		return msg.toString();
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final String getStreet() {
		return street;
	}

	public final void setStreet(String street) {
		this.street = street;
	}

	public final String getHouseNumber() {
		return houseNumber;
	}

	public final void setHouseNumber(String houseNumber) {
		this.houseNumber = houseNumber;
	}

	public final String getPostCode() {
		return postCode;
	}

	public final void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public final String getCity() {
		return city;
	}

	public final void setCity(String city) {
		this.city = city;
	}

	public final String getEMail() {
		return eMail;
	}

	public final void setEMail(String mail) {
		this.eMail = mail;
	}

	public final String getHttp() {
		return http;
	}

	public final void setHttp(String http) {
		this.http = http;
	}

	public final String getTelNo() {
		return telNo;
	}

	public final void setTelNo(String telNo) {
		this.telNo = telNo;
	}

	public final String getImagePath() {
		return imagePath;
	}

	/**
	 * Sets the path of the image file for this POI and loads the image
	 * from that file.
	 */
	public final void setImagePath(String imagePath) {
		this.imagePath = imagePath;
		// decodeFile returns null if the file cannot be decoded, which leaves the POI without an
		// image and the local center offsets at their old values.
		image = BitmapFactory.decodeFile(imagePath);
		initLocalCenter();
	}

	/**
	 * Set the geographic position of the POI.
	 */
	public void setGeoPosition(float x, float y) {
		geoPosX = x;
		geoPosY = y;
	}

	/**
	 * Sets the geo-position of the POI.
	 * 
	 * @param x
	 *            longitude in WGS84 projection
	 * @param y
	 *            latitude in WGS84 projection
	 */
	public void setGeoPositionWGS84(float x, float y) {

		ProjectedPoint pt = new ProjectedPoint();
		pt.mProjectionType = 0;
		pt.setPoint(new iwPointF(x, y));
		pt.projectWGSToMap();

		// If projection fails, the previous position is kept and the failure is only logged.
		if (pt.isProjected()) {
			iwPointF ptf = pt.getPoint();
			geoPosX = ptf.mX;
			geoPosY = ptf.mY;
		} else {
			Log.i("Pois", "setGeoPositionWGS84: Point " + x + "-" + y + " Not Projected!");
		}
	}

	/**
	 * Get the x-value of the geographic position of the POI.
	 * 
	 */
	public final float getGeoPositionX() {
		return geoPosX;
	}

	/**
	 * Get the y-value of the geographic position of the POI.
	 * 
	 */
	public final float getGeoPositionY() {
		return geoPosY;
	}

	/**
	 * Get the geographic position of the POI.
	 * 
	 * @return geographic position.
	 */
	public iwPointF getGeoPosition() {
		return new iwPointF(geoPosX, geoPosY);
	}

	/**
	 * Set the zoom-level range used to display the POI.
	 * 
	 */
	public void setZoomLevelRange(byte min, byte max) {
		zoomLevelMin = min;
		zoomLevelMax = max;
	}

	/**
	 * Get the current minimum zoom-level used to display the POI.
	 * 
	 */
	public final byte getZoomLevelMin() {
		return zoomLevelMin;
	}

	/**
	 * Get the current maximum zoom-level used to display the POI.
	 * 
	 */
	public final byte getZoomLevelMax() {
		return zoomLevelMax;
	}

	/**
	 * Set the ID of the POI.
	 * 
	 */
	public final void setID(int id) {
		this.id = id;
	}

	/**
	 * Get the ID of the POI.
	 * 
	 */
	public final int getID() {
		return id;
	}

	/**
	 * Retrieve the current state of the geographic position of this POI.
	 * 
	 * @return true if a valid geographical position is set (otherwise false).
	 */
	public final boolean isValidGeoPosition() {
		// Both coordinates must be non-NaN. Passing NaN to setGeoPosition makes the position
		// invalid again.
		return !Float.isNaN(geoPosX) && !Float.isNaN(geoPosY);
	}

	/**
	 * Retrieve the current state of the id of this POI.
	 * 
	 * @return true if a valid id is set (otherwise false).
	 */
	public final boolean isValidID() {
		return id != -1;
	}

	/**
	 * Retrieve the image representing this POI. This may be null if
	 * no image was set using setImage() or setImagePath(). 
	 * 
	 * @return The image for this POI.
	 */

	public Bitmap getImage() {
		return image;
	}

	/**
	 * Set a graphical representation for this POI.
	 * 
	 * @param img
	 *            The image for this POI.
	 */

	public void setImage(Bitmap img) {
		// Offsets are recomputed from the new image's size under the current mode.
		image = img;
		initLocalCenter();
	}

	private void initLocalCenter() {
		// Without an image the offsets keep their previous values.
		if (image != null) {
			// Flags are tested in the order LEFT, CENTER_HORIZONTAL, RIGHT (and TOP,
			// CENTER_VERTICAL, BOTTOM). If several are set, the first one wins; if none is set,
			// that axis keeps its old offset. Example: a 40x30 image with CENTER_HORIZONTAL |
			// BOTTOM gives (20, 30).
			if ((localCenterMode & LEFT) > 0) {
				localCenterX = 0;
			} else if ((localCenterMode & CENTER_HORIZONTAL) > 0) {
				localCenterX = image.getWidth() / 2;
			} else if ((localCenterMode & RIGHT) > 0) {
				localCenterX = image.getWidth();
			}

			if ((localCenterMode & TOP) > 0) {
				localCenterY = 0;
			} else if ((localCenterMode & CENTER_VERTICAL) > 0) {
				localCenterY = image.getHeight() / 2;
			} else if ((localCenterMode & BOTTOM) > 0) {
				localCenterY = image.getHeight();
			}
		}
	}

	/**
	 * Anchors the bottom middle of the image. For example, a 40x30 image gives (20, 30).
	 */
	private void initLocalBottomCenter() {
		if (image != null) {
			localCenterX = image.getWidth() / 2;
			localCenterY = image.getHeight();
			// fall back to the top-left corner for negative center values
			if (localCenterX < 0 || localCenterY < 0) {
				localCenterX = localCenterY = 0;
			}
		}
	}

	/**
	 * Returns the x position of the localCenter of the POI image relative to the image top-left corner.
	 * @return the x position of the localCenter.
	 */
	public final int getLocalCenterX() {
		return localCenterX;
	}

	/**
	 * Returns the y position of the localCenter of the POI image relative to the image top-left corner.
	 * @return the y position of the localCenter.
	 */
	public final int getLocalCenterY() {
		return localCenterY;
	}

	/**
	 * Set the local center relative to the image to display. The given setting is merely a hint as the actual
	 * positioning always depends on the POIContainer used.
	 * By default the POI will be positioned directly at the given geo-position. 
	 * 
	 * Use this method to shift the image to a certain side or corner such that the
	 * POI will be displayed above the position on the map.
	 * 
	 * @param localCenterMode flags to describe the local image center. It is made up of a combination of 
	 * Y:TOP, CENTER_VERTICAL or BOTTOM and X:LEFT, CENTER_HORIZONTAL or RIGHT.
	 */
	public final void setLocalCenterMode(int localCenterMode) {
		this.localCenterMode = localCenterMode;
		// The offsets are recomputed at once, so changing the mode after setImage still takes
		// effect.
		initLocalCenter();
	}

}
