/*
 * Holds one map source setup as plain bean state: a key, a language and an array of MSMapTypeConf
 * entries, stored and returned by the accessors without checks.
 */
package de.velravik.mobile.maps.controller;

/**
 * The map source configuration: key, language and the configured map types.
 */
public class MSConf {

	private String key;
	private String lang;
	private MSMapTypeConf[] mapTypeConfs;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	/**
	 * Returns the stored array itself, so changes to its elements reach this object.
	 */
	public MSMapTypeConf[] getMapTypeConfs() {
		return mapTypeConfs;
	}

	public void setMapTypeConfs(MSMapTypeConf[] mapTypeConfs) {
		this.mapTypeConfs = mapTypeConfs;
	}
}
