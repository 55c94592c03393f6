/*
 * Screen that lists books a user can download from a kiosk server, shown either as a list or as a
 * map, with a search field and a book-type filter header. On creation it resolves the user, shows
 * a blocking progress dialog and asks the kiosk for the books of each user profile plus any stored
 * additional profile. Results pile up in the shared books list until the number of result
 * callbacks equals the number of profiles, and then they are shown. Search and filter both rebuild
 * adapter.shownBooks from books and hand that list to the list view and, if it exists, the map.
 * Download progress and errors come from the DownloadInstallBook singleton, which is uninitialised
 * when the user leaves or the activity is destroyed.
 */
package de.mellalor.android.vbooks.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.gui.dialogs.IDialogListener;
import de.mellalor.android.vbooks.gui.dialogs.KioskBookDialog;
import de.mellalor.android.vbooks.gui.views.CustomSearchInputField;
import de.mellalor.android.vbooks.gui.views.DownloadBookListView;
import de.mellalor.android.vbooks.gui.views.KioskDownloadStatusView;
import de.mellalor.android.vbooks.gui.views.KioskHeaderFilterView;
import de.mellalor.android.vbooks.gui.views.KioskMap;
import de.mellalor.android.vbooks.gui.views.Map;
import de.mellalor.android.vbooks.infrastructure.AppDatabase;
import de.mellalor.android.vbooks.infrastructure.book.BookSortingHelper;
import de.mellalor.android.vbooks.infrastructure.book.BookTypeHelper;
import de.mellalor.android.vbooks.infrastructure.kiosk.DownloadInstallBook;
import de.mellalor.android.vbooks.infrastructure.kiosk.Kiosk;
import de.mellalor.android.vbooks.infrastructure.kiosk.KioskServer;
import de.mellalor.android.vbooks.infrastructure.login.LoginAuthenticator;
import de.mellalor.android.vbooks.infrastructure.login.LoginPersistence;
import de.mellalor.android.vbooks.infrastructure.settings.AppSettings;
import de.mellalor.android.vbooks.infrastructure.storage.StorageLocationUtils;
import de.mellalor.android.vbooks.infrastructure.utils.StringHelper;
import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.book.KioskBook;
import de.mellalor.android.vbooks.model.user.User;
import de.mellalor.android.vbooks.model.user.UserProfile;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class KioskActivity extends Activity {

	/**
	 * Delay in milliseconds between two refreshes of the available-storage text.
	 */
	private static final int AVAILABLE_SPACE_UPDATE_PEDIOD_MS = 5000;

	private ListView listView;
	private RelativeLayout bookMapLayout;
	private RelativeLayout bookListLayout;
	private KioskMap kioskMap;
	private DownloadBookListView downloadList;
	private Button download;
	private ImageButton listViewButton;
	private CustomSearchInputField input;
	private ImageButton mapViewButton;
	private List<KioskBook> books;
	private ProgressDialog progressDialog;
	/**
	 * Created on the first retrieveKioskBooks call and reused by later calls.
	 */
	private Kiosk.BookRequestResultListener bookRequestResultListener = null;
	private KioskHeaderFilterView filters;
	private KioskListAdapter adapter;
	private User user;
	private TextView storageInfo;

	private final Handler handler = new Handler();
	/**
	 * Cleared in onDestroy so the refresh runnable stops rescheduling itself; a post already
	 * queued still runs once but posts nothing further.
	 */
	private volatile boolean updateAvailableSpaceRun = true;
	/**
	 * Self-repeating refresh loop started by handler.post in onCreate: each run updates the
	 * storage text on the UI thread and then queues the next run while the flag is set.
	 */
	private final Runnable updateAvailableSpaceRunnable = new Runnable() {

		@Override
		public void run() {
			// UI Thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The save path is read from settings on every tick, so a changed path shows
					// up within one period.
					long bytes = StorageLocationUtils.getAvailableBytesOn(AppSettings.getString(KioskActivity.this,
							"books_save_path"));
					String readable = StringHelper.getReadableSizeForBytes(bytes);
					storageInfo.setText(getString(R.string.available_storage) + " " + readable);
				}
			});
			if (updateAvailableSpaceRun) {
				handler.postDelayed(updateAvailableSpaceRunnable, AVAILABLE_SPACE_UPDATE_PEDIOD_MS);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kiosk);

		// Must run before retrieveKioskBooks, which reads user.profiles().
		initUser();

		bookListLayout = (RelativeLayout) findViewById(R.id.act_kiosk_list_layout);
		bookMapLayout = (RelativeLayout) findViewById(R.id.act_kiosk_map_layout);
		listViewButton = (ImageButton) findViewById(R.id.act_kiosk_list_btn);
		mapViewButton = (ImageButton) findViewById(R.id.act_kiosk_map_btn);
		// Switching to the list discards the map entirely, so the next map click builds a new one
		// from the current shownBooks.
		listViewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setButtonSelected(listViewButton);
				if (kioskMap != null) {
					bookMapLayout.removeAllViews();
					kioskMap = null;
				}
				bookListLayout.setVisibility(View.VISIBLE);
				bookMapLayout.setVisibility(View.GONE);
			}
		});
		// The list is the initial mode.
		setButtonSelected(listViewButton);
		mapViewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setButtonSelected(mapViewButton);
				bookListLayout.setVisibility(View.GONE);
				bookMapLayout.setVisibility(View.VISIBLE);
				// The map is built lazily and fed the same list the adapter shows, so map point
				// indexes match shownBooks positions.
				if (kioskMap == null) {
					kioskMap = new KioskMap(KioskActivity.this);
					kioskMap.updateList(adapter.shownBooks);
					bookMapLayout.addView(kioskMap);
					kioskMap.setPoiClickListener(new Map.PoiClickedListener() {

						// poiIndex is a position in adapter.shownBooks; this holds only because
						// every filter path passes that same list to kioskMap.updateList.
						public void onPoiClicked(int poiIndex) {
							KioskBook book = adapter.shownBooks.get(poiIndex);
							KioskBookDialog dialog = new KioskBookDialog(KioskActivity.this, book);
							dialog.setDialogListener(new IDialogListener() {

								@Override
								public void onResult(Object result) {
									// The dialog result is the book to download; going through the
									// adapter reuses that book's cached row view.
									adapter.startDownload((KioskBook) result);
								}

								@Override
								public void onCancel() {
								}

								@Override
								public void onDismiss() {
								}
							});
							dialog.show();
						}
					});
				}
			}
		});

		// Created before the request starts because the result callback assigns its shownBooks.
		adapter = new KioskListAdapter();
		listView = (ListView) findViewById(R.id.act_kiosk_listview);
		input = (CustomSearchInputField) findViewById(R.id.act_kiosk_search_input);
		download = (Button) findViewById(R.id.act_kiosk_download_button);
		downloadList = (DownloadBookListView) findViewById(R.id.act_kiosk_download_list);
		filters = (KioskHeaderFilterView) findViewById(R.id.act_kiosk_filter);

		// Not cancelable; dismissed when all results have arrived or on a request error.
		this.showProgressDialog(this);
		retrieveKioskBooks();

		// Applies the search text first, over all books, then narrows by type; a null type means
		// no type filter.
		filters.setOnFilterSelectedListener(new KioskHeaderFilterView.OnFilterSelectedListener() {

			@Override
			public void onFilterSelected(BookType type) {
				if (StringHelper.hasText(input.getText().toString())) {
					adapter.shownBooks = BookSortingHelper.searchKioskBooksForText(input.getText().toString(), books);
				} else {
					adapter.shownBooks = books;
				}
				if (type != null) {
					adapter.shownBooks = BookSortingHelper.searchKioskBooksForType(type, adapter.shownBooks);
				}
				// shownBooks is replaced rather than changed in place, so the adapter is set again
				// to redraw the list.
				listView.setAdapter(adapter);
				// Kiosk Map.
				if (kioskMap != null) {
					kioskMap.updateList(adapter.shownBooks);
				}
			}
		});

		// Must be assigned before the posted runnable runs, since the runnable writes to it.
		storageInfo = (TextView) findViewById(R.id.act_kiosk_storage_info);
		handler.post(updateAvailableSpaceRunnable);

		download.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The downloads button opens the download list only while a task exists.
				if (DownloadInstallBook.getInstance(KioskActivity.this).hasDownloadTask()) {
					downloadList.updateList();
					downloadList.setVisibility(View.VISIBLE);
				}
			}
		});

		DownloadInstallBook.getInstance(this).setOnDownloadBrokeListener(new DownloadInstallBook.DownloadBrokeListener() {

			@Override
			public void onDownloadBroke() {
				AlertDialog alertDialog = new AlertDialog.Builder(KioskActivity.this).create();
				alertDialog.setTitle(R.string.no_wifi);
				alertDialog.setMessage(getString(R.string.download_error));
				alertDialog.show();
			}
		});

		// A count of 3 shows the downloads label followed by " (3)" and enables the button; zero
		// disables it and hides the download list.
		DownloadInstallBook.getInstance(this).setTaskCountListener(new DownloadInstallBook.TaskCountListener() {

			@Override
			public void onTaskCountChanged(int count) {
				if (count > 0) {
					download.setText(getString(R.string.downloads) + " (" + count + ")");
					download.setEnabled(true);
				} else {
					download.setText(getString(R.string.downloads));
					download.setEnabled(false);
					downloadList.setVisibility(View.GONE);
				}
			}
		});

		// Filters by type first and then by text, which gives the same set as the filter listener;
		// it returns true only for Enter key-up, so every other key still reaches the text field.
		input.setEditTextOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean filterApplied = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					BookType type = filters.getSelectedType();
					if (type == null) {
						adapter.shownBooks = books;
					} else {
						adapter.shownBooks = BookSortingHelper.searchKioskBooksForType(type, books);
					}
					if (StringHelper.hasText(input.getText().toString())) {
						adapter.shownBooks = BookSortingHelper.searchKioskBooksForText(input.getText().toString(),
								adapter.shownBooks);
					}
					listView.setAdapter(adapter);
					// Kiosk Map.
					if (kioskMap != null) {
						kioskMap.updateList(adapter.shownBooks);
					}
					filterApplied = true;
				}
				return filterApplied;
			}
		});

		updateAvailableSpaceRun = true;
	}

	/**
	 * A logged-in user gets a status line with their name; otherwise the default user is used and
	 * the status view is left as the layout defines it.
	 */
	private void initUser() {
		user = LoginAuthenticator.getLoggedInUser(this);
		if (user != null) { // Set username
			String headerText = getString(R.string.login_status1) + user.name() + getString(R.string.login_status2);
			TextView status = (TextView) findViewById(R.id.act_kiosk_login_status);
			status.setText(headerText);
			status.setVisibility(View.VISIBLE);
		} else {
			// Load default user.
			user = LoginAuthenticator.getDefaultUser();
		}
	}

	/**
	 * Completion state of one retrieveKioskBooks request: callbacks received so far and the
	 * profiles asked for; both are reset on each call.
	 */
	private int tmpCount = 0;
	private List<UserProfile> tmpProfiles = null;

	private void retrieveKioskBooks() {

		if (bookRequestResultListener == null) {
			bookRequestResultListener = new Kiosk.BookRequestResultListener() {

				@Override
				public void onBookRequestResult(List<KioskBook> booklist) {
					// Counted even when the list is null, so an empty answer does not block
					// completion; with three profiles the dialog hides after the third callback.
					tmpCount++;
					if (booklist != null)
						books.addAll(booklist);
					if (tmpCount == tmpProfiles.size()) {

						adapter.shownBooks = books;
						listView.setAdapter(adapter);
						// Kiosk Map.
						if (kioskMap != null) {
							kioskMap.updateList(books);
						}

						hideProgressDialog();
					}
				}

				@Override
				public void onBookRequestError(KioskServer.RequestResult errorType) {
					// NO_NETWORK shows an alert that finishes the activity when dismissed; any
					// other error shows a toast and finishes at once.
					KioskActivity.this.hideProgressDialog();

					switch (errorType) {
					case NO_NETWORK:
						AlertDialog alertDialog = new AlertDialog.Builder(KioskActivity.this).create();
						alertDialog.setTitle("");
						alertDialog.setMessage(getString(R.string.server_connect_error));
						alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface arg0) {
								finish();
							}
						});
						alertDialog.show();
						break;
					default:
						Toast.makeText(KioskActivity.this, R.string.kiosk_server_error, Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			};
		}

		// The same list object is cleared and reused, so the callback always appends into fresh
		// contents.
		if (books == null) {
			books = new LinkedList<KioskBook>();

		} else {
			books.clear();
		}

		tmpCount = 0;
		// Extra profiles below are appended to the list returned by user.profiles(), and its final
		// size is the number of callbacks awaited.
		tmpProfiles = user.profiles();

		UserProfile existingProfile = LoginPersistence.getAdditionalProfile(this);

		if (existingProfile != null) {
			// A POD profile becomes one profile per POD type with the same name; if getPODTypes
			// returns two types, two profiles are added and two more callbacks are awaited.
			if (BookType.POD.equals(existingProfile.bookType())) {

				List<BookType> podTypes = BookType.getPODTypes();

				String name = existingProfile.name();

				for (BookType bt : podTypes) {
					tmpProfiles.add(new UserProfile(name, bt));
				}

			} else {
				tmpProfiles.add(existingProfile);
			}
		}

		// One request covers all profiles; results come back through bookRequestResultListener.
		Kiosk.getInstance().getBooksForUserProfiles(tmpProfiles, bookRequestResultListener);
	}

	@Override
	public void onBackPressed() {
		// With active downloads the user must choose: the positive button only closes the dialog
		// and stays, while the negative one uninitialises downloads and leaves.
		if (DownloadInstallBook.getInstance(this).hasDownloadTask()) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.downloading_books);
			alertDialogBuilder.setMessage(R.string.download_are_to_be_cancelled).setCancelable(false)
					.setPositiveButton(R.string.go_on_downloading, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {

						}
					}).setNegativeButton(R.string.leave_kiosk, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							DownloadInstallBook.getInstance(KioskActivity.this).uninit();
							KioskActivity.super.onBackPressed();
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else {
			DownloadInstallBook.getInstance(this).uninit();
			super.onBackPressed();
		}

	}

	@Override
	protected void onDestroy() {
		// Stop updating available space.
		updateAvailableSpaceRun = false;
		// Stops download handling even when the activity ends without going through onBackPressed.
		DownloadInstallBook.getInstance(this).uninit();
		super.onDestroy();
	}

	/**
	 * Keeps one view per book in viewList and ignores convertView, so each row's download status
	 * view survives scrolling and refiltering, and a download started from the map drives the same
	 * view the list shows; getItem and getItemId return fixed placeholders.
	 */
	private class KioskListAdapter extends BaseAdapter {

		private List<KioskBook> shownBooks;
		/**
		 * A HashMap keyed by KioskBook, so lookups follow KioskBook's equals and hashCode.
		 */
		final private java.util.Map<KioskBook, View> viewList;

		public KioskListAdapter() {
			viewList = new HashMap<KioskBook, View>();
		}

		@Override
		public int getCount() {
			// Before the first results arrive shownBooks is null and the list shows no rows.
			return shownBooks == null ? 0 : shownBooks.size();
		}

		/**
		 * If the book has no row yet, for example when it is picked on the map, a row is built and
		 * cached here so the list later shows the same download state.
		 */
		public void startDownload(KioskBook book) {
			View v = viewList.get(book);
			ListItemView itemView;
			if (v != null) {
				itemView = (ListItemView) v;
			} else {
				itemView = new ListItemView(KioskActivity.this, book);
				viewList.put(book, itemView);
			}
			itemView.downloadView.startDownloadOrDisplayErrorNoWifi();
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
			KioskBook book = shownBooks.get(position);
			View v = viewList.get(book);
			if (v != null) {
				return v;
			}

			View toReturn = new ListItemView(KioskActivity.this, book);
			viewList.put(book, toReturn);
			return toReturn;
		}

		/**
		 * A list row inflated from the kiosk row layout, showing the type logo and colour, the
		 * title, meta text and the download status view.
		 */
		private class ListItemView extends RelativeLayout {

			private final KioskDownloadStatusView downloadView;

			public ListItemView(Context context, KioskBook book) {
				super(context);
				inflate(KioskActivity.this, R.layout.listitem_kiosk_list, this);

				// Install status is read once when the row is built; cached rows keep it and do
				// not read it again.
				AppDatabase.InstallStatus installStatus = AppDatabase.getInstance(KioskActivity.this).getInstallStatus(
						book);
				downloadView = (KioskDownloadStatusView) findViewById(R.id.listitem_kiosk_downloadview);
				downloadView.setBook(book, installStatus);

				int bookLogo = BookTypeHelper.getBookLogo(book.getType());

				ImageView coverImgView = (ImageView) findViewById(R.id.listitem_kiosk_list_logo);
				coverImgView.setImageResource(bookLogo);
				int color = BookTypeHelper.getBackgroundColor(book.getType());
				coverImgView.setBackgroundResource(color);

				TextView titleView = (TextView) findViewById(R.id.listitem_kiosk_list_txt);
				titleView.setText(book.getTitle());

				TextView metaView = (TextView) findViewById(R.id.listitem_kiosk_list_meta);
				String meta = StringHelper.getMetaText(KioskActivity.this, book.getYear(), book.getZipFileSize(),
						book.getExpirationDate());
				metaView.setText(meta);
			}
		}
	}

	private void showProgressDialog(Context context) {
		progressDialog = ProgressDialog.show(context, "", getString(R.string.loading_kiosk), true);
		progressDialog.setCancelable(false);
	}

	private void hideProgressDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Marks the given button as selected and clears the other, so exactly one mode button looks
	 * active.
	 */
	private void setButtonSelected(ImageButton selected) {
		if (listViewButton != selected)
			listViewButton.setSelected(false);
		if (mapViewButton != selected)
			mapViewButton.setSelected(false);
		selected.setSelected(true);
	}
}
