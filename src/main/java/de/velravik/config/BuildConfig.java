package de.velravik.config;

public class BuildConfig
{
	private static final String SVNREV = "49511M";
	
	public static String getSVNRevision() {
		// drop the modification marker and keep only the part after a revision range separator
		String r = BuildConfig.SVNREV.replace("M", ""); 
		final int pos = r.indexOf(":");
		if (pos > 0) {
			r = r.substring(pos + 1);
		}
		
		return r;
	}
}
