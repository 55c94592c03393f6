/*
 * Shows a message with an optional text field and one OK button, all set up in the constructor
 * rather than in onCreate. OK passes the field's text to the listener, or an empty string when the
 * field is hidden, and then dismisses.
 */
package de.mellalor.android.vbooks.gui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.mellalor.android.vbooks.R;

public class EnterTextDialog extends Dialog {
	private EditText valueEditText;
	private boolean mShowValueField = true;
	private IEnterTextDialogListener mListener;
	
	public interface IEnterTextDialogListener {
        void onDialogOK(String value);
	}

	public EnterTextDialog(Context context, String message, boolean showValueField, IEnterTextDialogListener listener) {
		super(context);
		setContentView(R.layout.dialog_enter_text);

		mListener = listener;
		mShowValueField = showValueField;
		
		TextView tv = (TextView) findViewById(R.id.dialog_enter_text_message);
		tv.setText(message);
		
		valueEditText = (EditText) findViewById(R.id.dialog_enter_text_value);
		if (showValueField) {
			valueEditText.setVisibility(View.VISIBLE);
		}
		else {
			valueEditText.setVisibility(View.GONE);
		}
		
		Button okButton = (Button) findViewById(R.id.dialog_enter_text_button);
		okButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View view) {
					if (mListener != null) {
						String value = "";
						if (mShowValueField) {
							value = valueEditText.getText().toString();
						}
						// With a null listener, OK only dismisses.
						mListener.onDialogOK(value);
					}
					dismiss();
				}
			}
		);
		
		// Back or a touch outside also closes the dialog, and in that case the listener is not
		// called.
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}
}
