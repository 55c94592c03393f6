/*
 * Holds one book entry's contact data, the action it triggers and where it appears in the book.
 * Instances are made only through the nested Builder. The Builder starts from empty strings, an
 * empty phone list, NO_ACTION, not sharable and no position, and passes its fields to the private
 * constructor on each build call. ActionType translates stored integer codes into actions.
 */
package de.mellalor.android.vbooks.model.book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class Entry implements Serializable {

	private static final long serialVersionUID = -1285413433403809421L;

	private final String name;
	private final String address;
	private final List<String> phoneNumbers;
	private final String emailAddress;
	private final String webSiteUrl;
	private final ActionType actionType;
	private final String actionTarget;
	private final boolean isSharable;

	/**
	 * The book position where this entry appears.
	 */
	private final EntryBookPosition entryBookPosition;

	private Entry(String name, String address, List<String> phoneNumbers,
			String emailAddress, String webSiteUrl, ActionType actionType,
			String actionTarget, boolean isSharable,
			EntryBookPosition entryBookPosition) {
		this.name = name;
		this.address = address;
		// The phone list is copied so later changes to the builder's or caller's list do not reach
		// this entry.
		this.phoneNumbers = new ArrayList<String>(phoneNumbers);
		this.emailAddress = emailAddress;
		this.webSiteUrl = webSiteUrl;
		this.actionType = actionType;
		this.actionTarget = actionTarget;
		this.isSharable = isSharable;
		this.entryBookPosition = entryBookPosition;
	}

	public final String name() {
		return this.name;
	}

	public final String address() {
		return this.address;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it are visible in this entry.
	 */
	public final List<String> phoneNumbers() {
		return this.phoneNumbers;
	}

	public final String emailAddress() {
		return this.emailAddress;
	}

	public final String webSiteUrl() {
		return this.webSiteUrl;
	}

	public final ActionType actionType() {
		return actionType;
	}

	public final String actionTarget() {
		return this.actionTarget;
	}

	public final boolean isSharable() {
		return this.isSharable;
	}

	public final EntryBookPosition entryBookPosition() {
		return this.entryBookPosition;
	}

	public static final class Builder {

		private String name = "";
		private String address = "";
		private List<String> phoneNumbers = new ArrayList<String>();
		private String emailAddress = "";
		private String webSiteUrl = "";
		private ActionType actionType = ActionType.NO_ACTION;
		private String actionTarget = "";
		private boolean isSharable = false;
		/**
		 * Left null unless set, so build then yields an entry with no position.
		 */
		private EntryBookPosition entryBookPosition;

		public final Builder setName(String name) {
			this.name = name;
			return this;

		}

		public final Builder setAddress(String address) {
			this.address = address;
			return this;
		}

		public final Builder setPhoneNumbers(List<String> phoneNumbers) {
			// Copying here means a null list throws NullPointerException at set time.
			this.phoneNumbers = new ArrayList<String>(phoneNumbers);
			return this;
		}

		public final Builder setEmailAddress(String emailAddress) {
			this.emailAddress = emailAddress;
			return this;
		}

		public final Builder setWebSiteUrl(String webSiteUrl) {
			this.webSiteUrl = webSiteUrl;
			return this;
		}

		public final Builder setActionType(ActionType actionType) {
			this.actionType = actionType;
			return this;
		}

		public final Builder setActionTarget(String actionTarget) {
			this.actionTarget = actionTarget;
			return this;
		}

		public final Builder setSharable(boolean isSharable) {
			this.isSharable = isSharable;
			return this;
		}

		public final Builder setEntryBookPosition(EntryBookPosition entryBookPosition) {
			this.entryBookPosition = entryBookPosition;
			return this;
		}

		/**
		 * build can be called repeatedly; each resulting Entry gets its own copy of the phone
		 * list.
		 */
		public final Entry build() {
			return new Entry(name, address, phoneNumbers, emailAddress,
					webSiteUrl, actionType, actionTarget, isSharable, entryBookPosition);
		}
	}

	public enum ActionType {

		NO_ACTION, OPEN_URL, COMPOSE_EMAIL, PLAY_VIDEO;

		/**
		 * The codes are not the ordinals: 0 is OPEN_URL, 1 COMPOSE_EMAIL and 2 PLAY_VIDEO.
		 * NO_ACTION has ordinal 0 but no code of its own, and is returned for any other value,
		 * such as -1 or 3.
		 */
		public static ActionType forInt(int value) {
			ActionType type;
			switch (value) {
			case 0:
				type = OPEN_URL;
				break;
			case 1:
				type = COMPOSE_EMAIL;
				break;
			case 2:
				type = PLAY_VIDEO;
				break;
			default:
				type = NO_ACTION;
				break;
			}
			return type;
		}
	}
}
