/*
 * Lets the user write or edit a note: onCreate fills an edit field with the given note, focuses it
 * and forces the soft keyboard open. OK hands the field's current text to the listener's onResult,
 * hides the keyboard and dismisses. Cancel only hides the keyboard and dismisses, so the listener
 * hears nothing on cancel.
 */
package de.mellalor.android.vbooks.gui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.infrastructure.utils.StringHelper;

public class AddNoteDialog extends AlertDialog {

	private final String note;
	
	/**
	 * Read only when OK is tapped, so setDialogListener may be called any time before that; when
	 * it is null, OK just closes the dialog.
	 */
	private IDialogListener listener;
	private EditText text;
	
	public AddNoteDialog(Context context, String note) {
		super(context);
		this.note = note;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_add_note);
		
		
		text = (EditText) findViewById(R.id.add_note_dialog_textview);
		
		// A null or textless note leaves the field empty instead of filling it.
		if (StringHelper.hasText(note)) {
			text.setText(note);
		}
		
		text.requestFocus();
		InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which is why both
		// buttons hide it before dismissing.
		imm.showSoftInput(text, InputMethodManager.SHOW_FORCED);
		
		Button okButton = (Button) findViewById(R.id.add_note_dilaog_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onResult(text.getText().toString());
				}

				InputMethodManager imm = (InputMethodManager)
		                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
				
				dismiss();
			}
		});
		
		Button cancelButton = (Button) findViewById(R.id.add_note_dilaog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The forced keyboard is hidden here as well, as for OK.
				InputMethodManager imm = (InputMethodManager)
		                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

				dismiss();				
			}
		});
		
	}
	
	public void setDialogListener(IDialogListener listener) {
		this.listener = listener;
	}
}
