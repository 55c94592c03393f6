/*
 * Wraps a search text field inflated from a layout and exposes only its text, its hint, a key
 * listener and control of the soft keyboard.
 */
package de.mellalor.android.vbooks.gui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import de.mellalor.android.vbooks.R;

public class CustomSearchInputField extends RelativeLayout {

	private EditText editText;
	
	public CustomSearchInputField(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CustomSearchInputField(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}


	public CustomSearchInputField(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Every constructor calls this. The layout is attached to this view, so the EditText lookup
	 * has to come after the inflate.
	 */
	public void init(Context context) {
		View.inflate(context, R.layout.view_custom_search_input, this);
		editText = (EditText)findViewById(R.id.custom_search_input_edittext);
	}
	
	public String getText() {
		return editText.getText().toString();
	}
	
	public void setHint(String hint) {
		editText.setHint(hint);
	}
	
	public void setEditTextOnKeyListener(OnKeyListener l) {
		editText.setOnKeyListener(l);
	}
	
	/**
	 * Focus is taken first so the input method has a focused field to open on. SHOW_IMPLICIT marks
	 * the request as not explicitly made by the user.
	 */
	public void requestFocusForEditText(Context context) {
		editText.requestFocus();  
		InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * Uses the field's window token, so the field must be attached to a window for the keyboard to
	 * be hidden.
	 */
	public void hideSoftKeyboard(Context context) {
		InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
}
