/*
 * Holds one account's name, type, type label and icon, set once in the constructor and only read
 * back through the getters.
 */
package de.mellalor.android.vbooks.infrastructure.contacts;

import android.graphics.drawable.Drawable;

/**
 * This is an utility class that represents an account.
 */
public class AccountData {

	private String mName;
	private String mType;
	private CharSequence mTypeLabel;
	private Drawable mIcon;

	/**
	 * Stores each argument as given without checks, so a null passed here is returned unchanged by
	 * its getter.
	 */
	public AccountData(String name, String type, CharSequence typelabel,
			Drawable icon) {
		this.mName = name;
		this.mType = type;
		this.mTypeLabel = typelabel;
		this.mIcon = icon;
	}

	public String getmName() {
		return mName;
	}

	public String getmType() {
		return mType;
	}

	public CharSequence getmTypeLabel() {
		return mTypeLabel;
	}

	public Drawable getmIcon() {
		return mIcon;
	}

}
