/*
 * Lays out library books as a shelf grid: a vertical LinearLayout of row views, each holding
 * columCount covers from ShelfAdapter or empty covers to fill the row. refresh and enableEdit both
 * rebuild every row from scratch, using 4 columns in landscape and 3 otherwise. In edit mode each
 * cover shows a delete icon that passes the book id to onDelete; otherwise tapping a cover passes
 * it to onSelected.
 */
package de.mellalor.android.vbooks.gui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.infrastructure.utils.DeviceInfo;
import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.book.LibraryBook;

import java.util.List;

public class ShelfView extends LinearLayout implements IBookLibraryView {

	/**
	 * Overwritten from the orientation on each updateList.
	 */
	private int columCount = 3;

	private List<LibraryBook> bookList;

	private ShelfAdapter adapter;

	private boolean editable = false;

	/**
	 * The shelf shows at least this many rows, padding with empty covers.
	 */
	private static final int MIN_ROW_COUNT = 4;

	private BookLibraryViewListener listener;

	public ShelfView(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}

	public ShelfView(Context context) {
		super(context);
		init(context);
	}

	public void init(Context context) {
		adapter = new ShelfAdapter();
		setOrientation(VERTICAL);
	}

	private void updateList(List<LibraryBook> books) {
		int cc;
		// Orientation is read on every rebuild, so a refresh after rotation picks up the new
		// column count.
		if (DeviceInfo.getOrientation(getContext()) == Configuration.ORIENTATION_LANDSCAPE) {
			cc = 4;
		} else {
			cc = 3;
		}
		this.bookList = books;
		this.columCount = cc;
		updateListView();
	}

	private void updateListView() {
		removeAllViews();
		// Rounds up: 10 books in 3 columns give 3 + 1 = 4 rows; 5 books give 2, raised to
		// MIN_ROW_COUNT, so 4 rows with 7 empty slots.
		int rows = adapter.getCount() / columCount +
				(adapter.getCount() % columCount > 0 ? 1 : 0);
		rows = Math.max(rows, MIN_ROW_COUNT);
		for (int i = 0; i < rows; i++) {
			addView(getRowView(i), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	private View getRowView(int row) {
		RowView rv = new RowView(getContext());
		// A weight of 1/columCount gives each cover an equal share of the row width, a third with
		// 3 columns.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f / columCount);
		for (int c = 0; c < columCount; c++) {
			// Slots past the last book get an empty cover, so partial and padding rows keep the
			// same layout.
			if (row * columCount + c < adapter.getCount()) {
				rv.addBookView(adapter.getView(row * columCount + c, null, null), lp);
			} else {
				rv.addBookView(adapter.getEmptyView(), lp);
			}
		}
		return rv;

	}


	@Override
	public void enableEdit(boolean editable) {
		// Rebuilds only when the mode changes, reusing the last book list.
		if (this.editable != editable) {
			this.editable = editable;
			updateList(bookList);
		}
	}

	@Override
	public void refresh(List<LibraryBook> libraryBooks) {
		updateList(libraryBooks);
	}

	@Override
	public void setBookLibraryViewListener(BookLibraryViewListener listener) {
		this.listener = listener;
	}

	private class RowView extends LinearLayout {

		private final LinearLayout ll;

		public RowView(Context context) {
			super(context);
			inflate(context, R.layout.view_shelf_row, this);
			ll = (LinearLayout) findViewById(R.id.shelf_row_root);
		}

		public void addBookView(View bookView, LinearLayout.LayoutParams layoutParams) {
			ll.addView(bookView, layoutParams);

		}

	}

	private class ShelfAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list counts as empty, so before the first refresh the shelf shows
			// MIN_ROW_COUNT rows of empty covers.
			return bookList == null ? 0 : bookList.size();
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
			// A new view is inflated on every call; convertView and parent are not used.
			final LibraryBook bookData = bookList.get(position);
			BookType bt = bookData.getType();

			View v = View.inflate(getContext(), getLayoutResource(bt), null);

			int cover = getBookCover(bt);
			ImageView bg = (ImageView) v.findViewById(R.id.bookcover_bg);
			bg.setImageResource(cover);

			int textcolor = getTextColor(bt);

			TextView title = (TextView) v.findViewById(R.id.bookcover_title);
			title.setText(bookData.getTitle());
			title.setTextColor(textcolor);
			TextView year = (TextView) v.findViewById(R.id.bookcover_year);
			year.setText(bookData.getYear());
			year.setTextColor(textcolor);

			final String id = bookData.getId();
			// Tap-to-select is wired only outside edit mode, so in edit mode only the delete icon
			// reacts.
			if (!editable) {
				v.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onSelected(id);
						}
					}
				});
			}

			ImageView deleteImage = (ImageView) v.findViewById(R.id.bookcover_delete);

			if (editable) {
				deleteImage.setVisibility(View.VISIBLE);
				deleteImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onDelete(id);
						}
					}
				});
			} else {
				deleteImage.setVisibility(View.GONE);
			}

			return v;
		}

		public View getEmptyView() {
			return View.inflate(getContext(), R.layout.view_bookshelf_bookcover, null);
		}

		/**
		 * Types without a case fall back to the gloss cover.
		 */
		private int getBookCover(BookType bt) {
			int cover = R.drawable.gloss_cover_big;
			switch (bt) {
			case GS:
				cover = R.drawable.gs_cover_big;
				break;
			case GSR:
				cover = R.drawable.gsr_cover_big;
				break;
			case TB:
				cover = R.drawable.tb_cover_big;
				break;
			case OE:
				cover = R.drawable.oe_cover_big;
				break;
			case POD_GS:
				cover = R.drawable.gs_pod_cover_big;
				break;
			case POD_TB:
				cover = R.drawable.tb_pod_cover_big;
				break;
			case POD_OE:
				cover = R.drawable.oe_pod_cover_big;
				break;
			case POD_ML:
				cover = R.drawable.ml_cover_big;
				break;
			case POD_MCD:
				cover = R.drawable.mcd_cover_big;
				break;
			default:
				cover = R.drawable.gloss_cover_big;
				break;
			}
			return cover;
		}

		/**
		 * OE types get white text, TB types a colour resource, and all others black.
		 */
		private int getTextColor(BookType bt) {
			int color = Color.BLACK;
			switch (bt) {
				case OE:
				case POD_OE:
					color = Color.WHITE;
					break;
				case TB:
				case POD_TB:
					color = getContext().getResources().getColor(R.color.color_tb);
					break;
				default:
					color = Color.BLACK;
					break;
			}
			return color;
		}

		/**
		 * Only OE types use a separate cover layout.
		 */
		private int getLayoutResource(BookType bt) {
			int layout = R.layout.view_bookshelf_bookcover;

			switch (bt) {
			case OE:
			case POD_OE:
				layout = R.layout.view_bookshelf_bookcover_oetb;
				break;
			default:
				break;
			}

			return layout;
		}

	}

}
