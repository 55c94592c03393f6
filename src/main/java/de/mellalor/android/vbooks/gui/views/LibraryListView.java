/*
 * Library view that lists books as rows in a ListViewLayout, with a text search. refresh stores
 * the full list and shows all of it. Pressing Enter in the search field filters that full list
 * through BookSortingHelper, or shows it all again when the field is blank. Outside edit mode,
 * tapping a row reports the book id as selected; in edit mode each row shows a delete button that
 * reports its id. Every change rebuilds all rows, because the layout creates its children from the
 * adapter in one pass.
 */
package de.mellalor.android.vbooks.gui.views;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.infrastructure.book.BookSortingHelper;
import de.mellalor.android.vbooks.infrastructure.book.BookTypeHelper;
import de.mellalor.android.vbooks.infrastructure.utils.StringHelper;
import de.mellalor.android.vbooks.model.book.LibraryBook;

import java.util.List;

public class LibraryListView extends RelativeLayout implements IBookLibraryView {

	private ListViewLayout bookListView;
	private CustomSearchInputField searchInput;
	private boolean editable = false;
	/**
	 * The unfiltered list from the last refresh; search results are always computed from it, not
	 * from earlier results.
	 */
	private List<LibraryBook> bookList;
	private listAdapter adapter;
	private BookLibraryViewListener listener;

	public LibraryListView(Context context) {
		super(context);
		init(context);
	}

	public void setSearchFocus() {
		searchInput.requestFocusForEditText(getContext());
	}

	private void init(Context context) {
		inflate(context, R.layout.view_bibliothek_list, LibraryListView.this);
		bookListView = findViewById(R.id.bibliothek_list_listview);
		// pos indexes the adapter's shown list, so a tap on a filtered result resolves to the
		// right book. Taps are ignored in edit mode.
		bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
			                        long id) {
				if (!editable && listener != null)
					listener.onSelected(adapter.shownBooks.get(pos).getId());
			}
		});
		adapter = new listAdapter();
		searchInput = findViewById(R.id.bibliothek_list_search_input);
		searchInput.setEditTextOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Filtering runs only on Enter; returning false leaves the key event unconsumed,
				// so the field still handles it normally.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (StringHelper.hasText(searchInput.getText().toString())) {
						adapter.shownBooks = BookSortingHelper
								.searchLibraryBooksForText(searchInput
										.getText().toString(), bookList);
					} else {
						adapter.shownBooks = bookList;
					}
					bookListView.setAdapter(adapter, true);
				}
				return false;
			}
		});
	}

	private void updateList(List<LibraryBook> list) {
		bookList = list;
		adapter.shownBooks = bookList;
		bookListView.setAdapter(adapter, true);
	}

	@Override
	public void enableEdit(boolean edit) {
		// Rows are rebuilt only when the mode really changes, to show or hide each delete button.
		if (editable != edit) {
			editable = edit;
			bookListView.setAdapter(adapter, true);
		}

	}

	@Override
	public void refresh(List<LibraryBook> books) {
		updateList(books);
	}

	@Override
	public void setBookLibraryViewListener(BookLibraryViewListener bookLibraryViewListener) {
		listener = bookLibraryViewListener;
	}

	/**
	 * Holds the list on display. ListViewLayout calls only getCount and getView, so getItem and
	 * getItemId return fixed values.
	 */
	private class listAdapter extends BaseAdapter {

		private List<LibraryBook> shownBooks;

		@Override
		public int getCount() {
			// A null list, as before the first refresh, counts as empty.
			return shownBooks == null ? 0 : shownBooks.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LibraryBook book = shownBooks.get(position);
			final String id = book.getId();
			// A new row is inflated on every call; ListViewLayout always passes a null
			// convertView.
			convertView = View.inflate(getContext(),
					R.layout.listitem_bibliothek_list, null);

			ImageView delete = convertView
					.findViewById(R.id.listitem_bibliothek_list_delte_btn);
			// The id is captured for each row, so delete reports the book that this row was built
			// for.
			delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onDelete(id);
					}
				}
			});
			if (editable) {
				delete.setVisibility(View.VISIBLE);
			} else {
				delete.setVisibility(View.GONE);
			}
			int icon = BookTypeHelper.getBookLogo(book.getType());
			ImageView image = convertView
					.findViewById(R.id.listitem_bibliothek_list_logo);
			image.setImageResource(icon);
			image.setBackgroundResource(BookTypeHelper.getBackgroundColor(book.getType()));

			TextView title = convertView
					.findViewById(R.id.listitem_bibliothek_list_txt);
			title.setText(book.getTitle());
			TextView meta = convertView
					.findViewById(R.id.listitem_bibliothek_list_meta);
			// The meta line is built from the year, size and expiration date through StringHelper.
			meta.setText(StringHelper.getMetaText(getContext(), book.getYear(), book.getSize(),
					book.getExpirationDate()));
			return convertView;
		}

	}
}
