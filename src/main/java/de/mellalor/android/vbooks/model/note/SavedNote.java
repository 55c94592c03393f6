package de.mellalor.android.vbooks.model.note;

/**
 * The stored text of a note and its database key.
 */
public final class SavedNote {

	private final String noteText;
	private final long noteKey;

	public SavedNote(String noteText, long noteKey) {
		this.noteText = noteText;
		this.noteKey = noteKey;
	}

	public String getNoteText() {
		return noteText;
	}

	public long getNoteKey() {
		return noteKey;
	}
}
