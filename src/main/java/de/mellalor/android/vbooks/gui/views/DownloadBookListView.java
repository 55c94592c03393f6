/*
 * Shows the books currently handled by DownloadInstallBook, with live progress on each row. init
 * takes the current book list and hands an adapter to a ListViewLayout. The adapter builds a fresh
 * ListItemView for each row and registers it as a status listener for its book, so progress,
 * waiting, error and success callbacks update that row. Cancelling a row cancels its download and
 * refreshes the list from the current book list. Tapping the click panel hides the whole view.
 */
package de.mellalor.android.vbooks.gui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.infrastructure.book.BookTypeHelper;
import de.mellalor.android.vbooks.infrastructure.kiosk.DownloadInstallBook;
import de.mellalor.android.vbooks.infrastructure.kiosk.DownloadInstallResultType;
import de.mellalor.android.vbooks.model.book.KioskBook;

import java.util.List;

public class DownloadBookListView extends RelativeLayout {

	private ListViewLayout listView;
	private DownloadBooksAdapter adatper;
	private List<KioskBook> shownBooks;
	private View clickPanel;

	/**
	 * One row per book, acting as that book's status listener. The row hides itself on error or on
	 * a successful install, but it stays in shownBooks until the next updateList.
	 */
	private class ListItemView extends RelativeLayout implements DownloadInstallBook.StatusListener {

		private final ProgressBar progressBar;
		private final TextView statusText;

		public ListItemView(Context context, KioskBook book, final int position) {
			super(context);
			View.inflate(getContext(), R.layout.listitem_download_book_list, this);
			int icon = BookTypeHelper.getBookLogo(book.getType());
			ImageView image = (ImageView)findViewById(R.id.listitem_download_book_list_logo);
			image.setImageResource(icon);
			image.setBackgroundResource(BookTypeHelper.getBackgroundColor(book.getType()));
			TextView title = (TextView)findViewById(R.id.listitem_download_book_list_txt);
			progressBar = (ProgressBar)findViewById(R.id.listitem_download_book_progressbar);
			statusText = (TextView)findViewById(R.id.listitem_download_book_status_text);
			ImageView cancel = (ImageView)findViewById(R.id.listitem_download_book_cancel);
			cancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Looks up the book by the row's position in the current shownBooks. It then
					// refetches the list and reassigns the adapter.
					DownloadInstallBook.getInstance(getContext()).cancelDownload(shownBooks.get(position));
					updateList();
				}
			});
			title.setText(book.getTitle());
		}

		@Override
		public void onDownloadProgress(int progress) {
			progressBar.setProgress(progress);
			statusText.setText(getContext().getString(R.string.being_downloaded));
		}

		@Override
		public void onInstallProgress(int progress) {
			progressBar.setProgress(progress);
			// At 100 the status text keeps its previous value until onInstallSuccess sets the
			// installed text.
			if(progress < 100) {
				statusText.setText(getContext().getString(R.string.being_installed));
			}
		}
		
		@Override
		public void onDownloadWait() {
			statusText.setText(getContext().getString(R.string.in_waiting_list));
		}

		@Override
		public void onProgressCanceled() {
			// nothing to do
		}

		@Override
		public void onError(DownloadInstallResultType type) {
			setVisibility(View.GONE);
		}

		@Override
		public void onInstallSuccess() {
			statusText.setText(getContext().getString(R.string.already_installed));
			setVisibility(View.GONE);
		}

	}

	private class DownloadBooksAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return shownBooks == null ? 0 : shownBooks.size();
		}

		@Override
		public Object getItem(int position) {
			throw new RuntimeException("Not used");
		}

		@Override
		public long getItemId(int position) {
			throw new RuntimeException("Not used");
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			KioskBook book = shownBooks.get(position);
			ListItemView item = new ListItemView(getContext(), book, position);
			boolean success = DownloadInstallBook.getInstance(getContext()).addStatusListener(item, book);
			if(!success) {
				item = null;
			}
			return item;
		}
	}

	public DownloadBookListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		View.inflate(context, R.layout.view_download_book_list, this);
		listView = (ListViewLayout)findViewById(R.id.download_book_list);
		clickPanel = findViewById(R.id.download_book_click_panel);
		clickPanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setVisibility(View.GONE);
			}
		});
		shownBooks = DownloadInstallBook.getInstance(getContext()).getCurrentBookList();
		adatper = new DownloadBooksAdapter();
		listView.setAdapter(adatper, true);
	}

	/**
	 * The adapter holds no data of its own and reads shownBooks, so refetching the list and then
	 * setting the adapter again is what makes the view show the new books.
	 */
	public void updateList() {
		shownBooks = DownloadInstallBook.getInstance(getContext()).getCurrentBookList();
		listView.setAdapter(adatper, true);
	}

}
