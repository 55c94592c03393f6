package de.mellalor.android.vbooks.gui.dialogs;

/**
 * Interface for generic dialog handling.
 * Callers of the dialogs implement these event-methods to get and react on
 * several events.
 *
 */
public interface IDialogListener {
	
	/**
	 * This event handler should be called if a dialog is closed
	 * by clicking an OK-button or after the user made a selection from a list.
	 * @param result This parameter can deliver the possible information the dialog has to return. It's up to the user to interpret the content.
	 */
	void onResult(Object result);
	
	/**
	 * This event handler should be called if a dialog is closed
	 * by clicking an Cancel-button.
	 */
	void onCancel();
	
	/**
	 * This event handler should be called if a dialog is closed
	 * for whatever reason.
	 */
	void onDismiss();
}
