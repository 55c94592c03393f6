/*
 * Shows a library book's logo, title and a line built from its year, size and expiration date.
 * Both click handlers report through the same onResult with the book itself, so the caller can
 * tell delete from open only by the editable flag it passed in.
 */
package de.mellalor.android.vbooks.gui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.infrastructure.book.BookTypeHelper;
import de.mellalor.android.vbooks.infrastructure.utils.StringHelper;
import de.mellalor.android.vbooks.model.book.LibraryBook;

public class LibraryBookDialog extends AlertDialog {

	private final LibraryBook book;
	private final boolean editable;
	private View view;
	
	/**
	 * Read at click time; when it is null, taps only close the dialog.
	 */
	private IDialogListener listener;

	private ImageView delete;
	
	public LibraryBookDialog(Context context, LibraryBook book, boolean editable) {
		super(context);
		this.book = book;
		this.editable = editable;
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		view = View.inflate(getContext(), R.layout.dialog_library_book, null);
		setContentView(view);
		
		delete = (ImageView) findViewById(R.id.dialog_library_book_delete);
		// GONE also removes the icon's space from the layout.
		if (!editable) {
			delete.setVisibility(View.GONE);
		}
		else {
			// In an editable dialog only the delete icon reports the book, so the result means
			// delete there.
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onResult(book);
					}
					dismiss();				
				}
			});
		}
		
		ImageView logo = (ImageView) findViewById(R.id.dialog_library_book_logo);
		logo.setImageResource(BookTypeHelper.getBookLogo(book.getType()));
		logo.setBackgroundResource(BookTypeHelper.getBackgroundColor(book.getType()));
		
		TextView title = (TextView) findViewById(R.id.dialog_library_book_title);
		title.setText(book.getTitle());

		TextView info = (TextView) findViewById(R.id.dialog_library_book_status);

		info.setText(StringHelper.getMetaText(getContext(), 
											  book.getYear(), 
		 									  book.getSize(), 
		 									  book.getExpirationDate()));

		// A tap on the view closes the dialog. It reports the book, to be opened, only when the
		// dialog is not editable.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, with editable true and a listener set, a tap here only dismisses,
				// while a tap on the delete icon calls onResult and then dismisses.
				if (listener != null && !editable) {
					listener.onResult(book);
				}
				dismiss();				
			}
		});
	}
	
	public void setDialogListener(IDialogListener listener) {
		this.listener = listener;
	}
}
