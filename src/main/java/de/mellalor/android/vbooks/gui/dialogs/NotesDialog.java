/*
 * Shows every stored note in a dialog, grouped under book-title headers, and lets the user open,
 * delete or pick one. showListView loads the notes from AppDatabase and has the inner adapter
 * inflate one row per note straight into a LinearLayout. The edit button flips the editable flag
 * and rebuilds the rows, switching them between delete mode and open/pick mode. Opening a note
 * shows the editor section: save writes back to the database and cancel reloads the list. Picking
 * a note reorders books through getBookIds, hands the note to the listener and closes.
 */
package de.mellalor.android.vbooks.gui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.infrastructure.AppDatabase;
import de.mellalor.android.vbooks.infrastructure.book.BookTypeHelper;
import de.mellalor.android.vbooks.infrastructure.utils.StringHelper;
import de.mellalor.android.vbooks.model.note.Note;

import java.util.ArrayList;
import java.util.List;

public class NotesDialog extends AlertDialog {

	private List<Note> notes;
	private boolean editable;

	private LinearLayout listView;
	private NotesAdapter adapter;
	private TextView noteTextTitle;
	private EditText noteText;
	private Button edit;
	private IDialogListener listener;
	private View noteTextView;
	private Button save;
	private Button noteTextCancel;

	/**
	 * This is not an Android adapter. It adds views to listView directly, so nothing is recycled
	 * and every rebuild inflates all rows again.
	 */
	private class NotesAdapter {
		private String bookId = "";

		public int getCount() {
			return notes == null ? 0 : notes.size();
		}

		public void fillViews() {
			// Cleared so the header tracking from a previous pass can't suppress the first book
			// title of this one.
			bookId = "";
			listView.removeAllViews();
			for (int i = 0, c = getCount(); i < c; i++) {
				fillView(i);
			}
		}

		public View fillView(int position) {
			final Note note = notes.get(position);
			String id = note .getBookId();
			// A header is emitted each time the book id differs from the previous note's, so notes
			// of one book share a header only if they are adjacent. For books A, A, B the rows are
			// header A, note, note, header B, note.
			if(!bookId.equals(id)) {
				View view = View.inflate(getContext(), R.layout.listitem_note_book_title, null);
				TextView tv = (TextView)view.findViewById(R.id.listitem_note_book_title);
				tv.setText(BookTypeHelper.getTypeFullName(note.getBookType()) + ": " + note.getBookTitle());
				listView.addView(view);
				bookId = id;
			}
			View item = View.inflate(getContext(), R.layout.listitem_note, null);
			TextView title = (TextView)item.findViewById(R.id.listitem_note_entry_title);
			title.setText(note.getEntryName());
			TextView text = (TextView)item.findViewById(R.id.listitem_note_text);
			text.setText(note.getNoteText());

			ImageView delete = (ImageView)item.findViewById(R.id.listitem_note_delete);
			// In edit mode the delete icon removes the note, reloads the full list and rebuilds
			// all rows, because the positions of the remaining notes shift.
			if(editable) {
				delete.setVisibility(View.VISIBLE);
				delete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AppDatabase.getInstance(getContext()).removeNote(note);
						notes = AppDatabase.getInstance(getContext()).getAllNotes();
						adapter.fillViews();
					}
				});
			}

			View show = item.findViewById(R.id.listitem_note_show);
			// Outside edit mode, the show button opens the note in the editor and a tap elsewhere
			// on the row picks it. Rows are rebuilt on each mode switch, so the handlers of the
			// other mode never linger.
			if(!editable) {
				show.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showNote(note);
					}
				});
				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The book order is updated before the listener check, so it changes even
						// when no listener is set. Only with a listener is the note returned and
						// the dialog closed.
						AppDatabase.getInstance(getContext()).moveBookPosForNotes(getBookIds(note));
						
						if(listener!=null) {
							listener.onResult(note);
							dismiss();
						}
					}
				});
			}
			listView.addView(item);
			return null;
		}
	}
	
	public void setDialogListener(IDialogListener listener) {
		this.listener = listener;
	}

	public NotesDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_notes);
		Button cancel = (Button)findViewById(R.id.dialog_notes_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		edit = (Button)findViewById(R.id.dialog_notes_edit);
		edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label names the action the next tap will take, so it is chosen from the old
				// flag value before the flip.
				if(editable) {
					edit.setText(R.string.edit);
				} else {
					edit.setText(R.string.finish);
				}
				editable = !editable;
				adapter.fillViews();
			}
		});
		noteTextTitle = (TextView)findViewById(R.id.dialog_notes_text_title);
		noteText = (EditText)findViewById(R.id.dialog_notes_notetext);
		noteTextCancel = (Button)findViewById(R.id.dialog_notes_text_cancel);
		save = (Button)findViewById(R.id.dialog_notes_save);
		noteTextView = findViewById(R.id.dialog_note_text_view);
		noteTextCancel.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showListView();
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);  
			}
		});

		showListView();
	}

	/**
	 * Hides the editor section and rebuilds the list from fresh database data, so a note saved in
	 * the editor shows its new text when the user returns.
	 */
	private void showListView() {
		noteTextView.setVisibility(View.GONE);
		setTitle(R.string.notes_bookmarks);

		listView = (LinearLayout)findViewById(R.id.dialog_notes_listview);
		notes = AppDatabase.getInstance(getContext()).getAllNotes();
		adapter = new NotesAdapter();
		adapter.fillViews();
	}

	private void showNote(final Note note) {
		if(StringHelper.hasText(note.getEntryName())) {
			noteTextTitle.setText(note.getEntryName());
		} else {
			noteTextTitle.setText("");
		}
		noteTextView.setVisibility(View.VISIBLE);
		noteText.setText(note.getNoteText());
		// Places the cursor after the last character of the note text.
		noteText.setSelection(note.getNoteText().length());
		setTitle(note.getEntryName());
		// The save listener is replaced on every open so it writes to the note currently shown. It
		// stores the text but leaves the editor open.
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppDatabase.getInstance(getContext()).updateNote(note .getNoteKey(), noteText.getText().toString());
			}
		});
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);  
	}

	/**
	 * Builds the id list for moveBookPosForNotes: ids of the other books in reverse note order,
	 * with the picked note's book last. Duplicates are filtered only against the last id added, so
	 * this relies on notes being grouped by book. Example: notes in books A, A, B, C, C with B
	 * picked give [A], then C in front of it, then B appended: [C, A, B].
	 */
	private List<String> getBookIds(Note topNote) {
		List<String> ids = new ArrayList<String>();
		String id = "";
		for (Note note : notes) {
			if(!note .getBookId() .equals(id) && !note .getBookId() .equals(topNote .getBookId())) {
				ids.add(0, note.getBookId());
				id = note .getBookId();
			}
		}
		ids .add(topNote .getBookId());
		return ids;
	}

}
