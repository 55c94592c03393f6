/*
 * Holds an immutable user name and password pair used for HTTP authentication.
 */
package de.mellalor.search_service;

public final class Credentials {

	private final String userName;
	private final String password;
	
	public Credentials() {
		this.userName = "";
		this.password = "";
	}
	
	public Credentials(String user_name, String password) {
		
		assert user_name != null;
		assert password != null;
		
		this.userName = user_name;
		this.password = password;
	}
	
	public final String userName() {
		return userName;
	}

	public final String password() {
		return password;
	}
	
	/**
	 * False for the no-argument constructor, since both values need at least one character.
	 */
	public final boolean isSet() {
		return userName.length() > 0 && password.length() > 0;
	}
}
