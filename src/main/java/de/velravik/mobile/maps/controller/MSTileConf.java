/*
 * Plain bean for one tile source: a zoom range, a url template and three further strings, with a
 * toString that prints every field for logs. The setters store values unchecked, and nothing here
 * keeps minZoom at most maxZoom, so code that picks a source by zoom has to handle any pair it is
 * given.
 */
package de.velravik.mobile.maps.controller;

/**
 * One tile source of a map type, valid from minZoom to maxZoom. The url is a template with
 * placeholders (see MSPlaceHolderUtils).
 */
public class MSTileConf {

	private int minZoom;
	private int maxZoom;
	private String url;
	private String logging;
	private String copyright;
	private String version;

	@Override
	public String toString() {
		// Fields print in declaration order; a null string shows as "null" through string
		// concatenation.
		return "[minZoom : " + minZoom + " maxZoom : " + maxZoom + " url : " + url + " logging : " + logging
				+ " copyright : " + copyright + " version : " + version + "]";
	}

	public int getMinZoom() {
		return minZoom;
	}

	public void setMinZoom(int minZoom) {
		this.minZoom = minZoom;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	public void setMaxZoom(int maxZoom) {
		this.maxZoom = maxZoom;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLogging() {
		return logging;
	}

	public void setLogging(String logging) {
		this.logging = logging;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
