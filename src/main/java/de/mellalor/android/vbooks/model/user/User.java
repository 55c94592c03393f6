package de.mellalor.android.vbooks.model.user;

import java.util.ArrayList;
import java.util.List;

/**
 * A kiosk user with the profiles whose books the kiosk lists.
 */
public final class User {

	private final String name;
	private final List<UserProfile> profiles;

	public User(String name, List<UserProfile> profiles) {
		this.name = name;
		this.profiles = new ArrayList<UserProfile>(profiles);
	}

	public String name() {
		return name;
	}

	/**
	 * A new list on every call, so callers may add to it without changing the user.
	 */
	public List<UserProfile> profiles() {
		return new ArrayList<UserProfile>(profiles);
	}
}
