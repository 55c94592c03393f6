/*
 * Lists the SQL that creates the tile cache table and the table names to drop; the two arrays must
 * stay in step so that reset and upgrade recreate exactly what they dropped.
 */
package de.velravik.mobile.maps.caching;

public class MapSuiteDBDefines {
	private static final String tblTileCacheCreate = "CREATE TABLE cachedtiles ( id\t\tBIGINT UNIQUE, dateTS\tBIGINT, bitmap\tBLOB );";

	public static final String tblTileCacheName = "cachedtiles";

	public String[] getCreates() {
		String[] _createStatements = {
		// only create table statements here
				tblTileCacheCreate,
		};

		return _createStatements;
	}

	public String[] getNames() {
		String[] _names = {
		// names here
				tblTileCacheName
		};

		return _names;
	}
}
