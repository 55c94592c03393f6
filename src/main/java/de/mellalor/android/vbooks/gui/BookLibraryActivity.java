/*
 * Hosts the book library screen, placing one of three book views (shelf, list or map) into the
 * content layout and tracking it in currentView, through which every refresh and edit toggle
 * passes. onResume loads the user and the book list from AppDatabase, shows the shelf on first run
 * and refreshes the current view; onPause unloads the map. The views report selection and deletion
 * back through BookLibraryViewListener, and a selection opens the reader with a request code that
 * onActivityResult checks. An options overlay and a profile panel hold the menu buttons. One
 * optional additional profile kept in LoginPersistence is added to the kiosk query for out-of-date
 * books, and removing it deletes that profile's books.
 */
package de.mellalor.android.vbooks.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.gui.dialogs.EnterTextDialog;
import de.mellalor.android.vbooks.gui.dialogs.IDialogListener;
import de.mellalor.android.vbooks.gui.dialogs.InfoDialog;
import de.mellalor.android.vbooks.gui.dialogs.NotesDialog;
import de.mellalor.android.vbooks.gui.dialogs.SelectStorageLocationDialog;
import de.mellalor.android.vbooks.gui.views.BookLibraryViewListener;
import de.mellalor.android.vbooks.gui.views.IBookLibraryView;
import de.mellalor.android.vbooks.gui.views.LibraryListView;
import de.mellalor.android.vbooks.gui.views.LibraryMap;
import de.mellalor.android.vbooks.gui.views.Map;
import de.mellalor.android.vbooks.gui.views.ShelfView;
import de.mellalor.android.vbooks.infrastructure.AppDatabase;
import de.mellalor.android.vbooks.infrastructure.kiosk.Kiosk;
import de.mellalor.android.vbooks.infrastructure.kiosk.KioskServer;
import de.mellalor.android.vbooks.infrastructure.login.LoginAuthenticator;
import de.mellalor.android.vbooks.infrastructure.login.LoginPersistence;
import de.mellalor.android.vbooks.infrastructure.settings.AppSettings;
import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.book.KioskBook;
import de.mellalor.android.vbooks.model.book.LibraryBook;
import de.mellalor.android.vbooks.model.note.Note;
import de.mellalor.android.vbooks.model.user.User;
import de.mellalor.android.vbooks.model.user.UserProfile;
import de.mellalor.diagnostics.Logger;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class BookLibraryActivity extends Activity implements BookLibraryViewListener {

	private static final String TAG = BookLibraryActivity.class.getSimpleName();

	/**
	 * Request code used for every reader start here; onActivityResult ignores results carrying any
	 * other code.
	 */
	private static final int OPEN_BOOK_REQUEST = 1;

	/**
	 * Extra key read in onActivityResult; it is public so other classes can use the same key.
	 */
	public static final String RETURN_INTENT_OPEN_BOOK_OK = "open_book_ok";

	/**
	 * The view now placed in content, or null until onResume first calls showShelf; refresh and
	 * enableEdit calls go through it.
	 */
	private IBookLibraryView currentView = null;
	/**
	 * The three views are created lazily and kept for the activity's life, so switching back
	 * reuses the same instance.
	 */
	private LibraryListView listView;
	private ShelfView shelfView;
	private LibraryMap mapView;

	/**
	 * Wraps shelfView; it is built once in showShelf and re-added on each switch to the shelf.
	 */
	private ScrollView shelfScrollView;
	/**
	 * Menu overlay, shown by the option button and hidden by tapping it or after most menu
	 * actions.
	 */
	private View transPanel;

	private View profileMenuPanel;

	private Button notesMenuButton;
	private Button kioskMenuButton;
	private Button searchMenuButton;
	private Button kioskButton;
	private ImageButton mapButton;
	private ImageButton listButton;
	private ImageButton shelfButton;
	private ImageButton optionButton;

	private Button update;
	private ImageView info;

	private Button editButton;

	private RelativeLayout topBar;
	private RelativeLayout bottomBar;

	private RelativeLayout content;

	private User user;

	/**
	 * Last list read from AppDatabase, handed to whichever view is refreshed.
	 */
	private List<LibraryBook> bookList;

	/**
	 * Toggled by the edit button and reapplied in each show method, so edit mode carries over when
	 * the view changes.
	 */
	private boolean editable = false;

	/**
	 * State shared by checkBookUpdate and its callback: results received, out-of-date books summed
	 * across them, and the profiles queried.
	 */
	private int tmpCount;
	private int tmpCountOutOfDate;
	private List<UserProfile> tmpProfiles = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Loads the SQLCipher native libraries, which must happen before any encrypted database is
		// opened, for example by AppDatabase in onResume.
		SQLiteDatabase.loadLibs(getApplicationContext());

		setContentView(R.layout.activity_library);

		update = (Button) findViewById(R.id.act_bibliothek_kiosk_update);

		info = (ImageView) findViewById(R.id.act_bibliothek_info);
		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				InfoDialog dialog = new InfoDialog(BookLibraryActivity.this);
				dialog.show();
			}
		});

		kioskButton =(Button) findViewById(R.id.act_bibliothek_kiosk_btn);
		kioskButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(BookLibraryActivity.this, KioskActivity.class);
				startActivity(intent);
			}
		});

		transPanel = findViewById(R.id.act_bibliothek_trans_panel);
		transPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				transPanel.setVisibility(View.GONE);
			}
		});

		optionButton = (ImageButton) findViewById(R.id.act_bibliothek_option_btn);
		optionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				transPanel.setVisibility(View.VISIBLE);
			}
		});

		searchMenuButton = (Button)findViewById(R.id.act_bibliothek_search);
		searchMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Search only works on the list, so another view is first swapped for the list and
				// filled with bookList before it gets focus.
				if (currentView != listView){
					showList();
					transPanel.setVisibility(View.GONE);
					currentView.refresh(bookList);
				}

				listView.setSearchFocus();
				transPanel.setVisibility(View.GONE);
			}
		});

		kioskMenuButton = (Button)findViewById(R.id.act_bibliothek_kiosk);
		kioskMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(BookLibraryActivity.this, KioskActivity.class);
				startActivity(intent);
				transPanel.setVisibility(View.GONE);
			}
		});

		profileMenuPanel = findViewById(R.id.act_bibliothek_profile_panel);
		profileMenuPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				transPanel.setVisibility(View.GONE);
				profileMenuPanel.setVisibility(View.GONE);
			}
		});

		Button profileMenuButton = (Button)findViewById(R.id.act_bibliothek_profile);
		profileMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				profileMenuPanel.setVisibility(View.VISIBLE);
			}
		});

		Button profileAddButton = (Button)findViewById(R.id.act_bibliothek_profile_add_btn);
		profileAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				transPanel.setVisibility(View.GONE);
				profileMenuPanel.setVisibility(View.GONE);

				// Only one additional profile is kept; if one exists, a message-only dialog (no
				// input, no listener) names it instead of prompting.
				UserProfile existingProfile = LoginPersistence.getAdditionalProfile(BookLibraryActivity.this);
				if(existingProfile != null){
					String message = getString(R.string.profile_already_added, existingProfile.name());
					EnterTextDialog messageDialog = new EnterTextDialog(BookLibraryActivity.this, message, false, null);
					messageDialog.show();
				}
				else{
					String enterMessage = getString(R.string.enter_profile_value);
					EnterTextDialog enterDialog = new EnterTextDialog(BookLibraryActivity.this, enterMessage, true, new EnterTextDialog.IEnterTextDialogListener() {
						@Override
						public void onDialogOK(String enteredText) {
							// Null or empty input is ignored; a new profile is stored as POD,
							// which checkBookUpdate expands into one profile per POD type.
							if(enteredText != null && !enteredText.isEmpty()){
								UserProfile profile = new UserProfile(enteredText, BookType.POD);
								LoginPersistence.setAdditionalProfile(BookLibraryActivity.this, profile);
							}
						}
					});

					enterDialog.show();
				}
			}
		});

		Button profileRemoveButton = (Button)findViewById(R.id.act_bibliothek_profile_remove_btn);
		profileRemoveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				transPanel.setVisibility(View.GONE);
				profileMenuPanel.setVisibility(View.GONE);

				// Deletes every book whose profile name matches the stored profile, then reloads
				// and refreshes; the stored profile is cleared in all cases, even when none was
				// set.
				UserProfile additionalProfile = LoginPersistence.getAdditionalProfile(BookLibraryActivity.this);
				if(additionalProfile != null && additionalProfile.bookType() != null){
					String name = additionalProfile.name();

					AppDatabase db = AppDatabase.getInstance(BookLibraryActivity.this);
					bookList = db.getBooks();
					for (LibraryBook lb : bookList) {
						if(lb.getProfileName().equals(name)){
							db.removeBook(BookLibraryActivity.this, lb.getId());
						}
					}
					// Read again after the loop so the view shows the database state after the
					// deletions.
					bookList = db.getBooks();
					currentView.refresh(bookList);

				}

				LoginPersistence.setAdditionalProfile(BookLibraryActivity.this, null);
			}
		});

		notesMenuButton = (Button)findViewById(R.id.act_bibliothek_notes);
		notesMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				NotesDialog nd = new NotesDialog(BookLibraryActivity.this);
				nd.setDialogListener(new IDialogListener() {
					@Override
					public void onResult(Object result) {
						// A Note result opens its book at the note's page; any other result does
						// nothing.
						if(result instanceof Note){
							Note note = (Note) result;
							BookViewActivity.startWithPage(BookLibraryActivity.this, note.getBookId(),
									note.getBookPosition().pageNumber(), OPEN_BOOK_REQUEST);
						}
					}
					@Override
					public void onCancel() {}
					@Override
					public void onDismiss() {}
				});
				nd.show();
				// Cleared after show so the dialog window can take focus and bring up the soft
				// keyboard for its text fields.
				nd.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
						WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				transPanel.setVisibility(View.GONE);
			}
		});

		content = (RelativeLayout) findViewById(R.id.act_bibliothek_content);

		editButton = (Button) findViewById(R.id.act_bibliothek_edit_btn);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While editing, the button label reads "finish"; the new state is pushed to the
				// current view at once.
				editable = !editable;
				if(editable)
					editButton.setText(getString(R.string.finish));
				else
					editButton.setText(getString(R.string.edit));

				currentView.enableEdit(editable);
			}
		});

		topBar = (RelativeLayout) findViewById(R.id.act_bibliothek_top_bar);
		bottomBar = (RelativeLayout) findViewById(R.id.act_bibliothek_bottom_bar);

		listButton = (ImageButton) findViewById(R.id.act_bibliothek_list_btn);
		shelfButton = (ImageButton) findViewById(R.id.act_bibliothek_shelf_btn);
		mapButton = (ImageButton) findViewById(R.id.act_bibliothek_map_btn);

		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMap();
				currentView.refresh(bookList);
			}
		});

		listButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setButtonSelected(listButton);
				showList();
				currentView.refresh(bookList);
			}
		});

		shelfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setButtonSelected(shelfButton);
				showShelf();
				currentView.refresh(bookList);
			}
		});

		// With no storage path saved, asks the user to pick one; dismiss and cancel are only
		// logged, so the path stays empty and the dialog returns on the next onCreate.
		String booksSavePath = AppSettings.getString(this, "books_save_path");
		if (booksSavePath.length() == 0) {
			SelectStorageLocationDialog dialog = new SelectStorageLocationDialog(this, new IDialogListener() {
				@Override
				public void onResult(Object result) {
					String path = (String) result;
					AppSettings.setString(BookLibraryActivity.this, "books_save_path", path);
				}
				@Override
				public void onDismiss() {
					Logger.info(TAG, "SelectStorageLocationDialog onDismiss");
				}
				@Override
				public void onCancel() {
					Logger.info(TAG, "SelectStorageLocationDialog onCancel");
				}
			});
			dialog.show();
		}

	}

	/**
	 * Asks for confirmation in a dialog the back key cannot cancel; on confirm the book is
	 * removed, the list reloaded and the current view refreshed.
	 */
	@Override
	public void onDelete(final String bookId) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getString(R.string.delete_book));

		final String bid = bookId;
		alertDialogBuilder.setMessage(R.string.delete_book_hint).setCancelable(false)
		.setPositiveButton(getString(R.string.delete),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				AppDatabase.getInstance(BookLibraryActivity.this).removeBook(BookLibraryActivity.this, bid);
				bookList = AppDatabase.getInstance(BookLibraryActivity.this).getBooks();
				currentView.refresh(bookList);
			}
		})
		.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * Uses OPEN_BOOK_REQUEST so the reader's outcome comes back to onActivityResult.
	 */
	@Override
	public void onSelected(String id) {
		BookViewActivity.start(this, id, OPEN_BOOK_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on non-OK results that carry data; a missing extra defaults to true, so the
		// error shows only when the extra is explicitly false, e.g. result cancelled with
		// open_book_ok=false.
		if(requestCode == OPEN_BOOK_REQUEST && resultCode != RESULT_OK && data != null) {
			boolean openBookSucceeded = data.getBooleanExtra(RETURN_INTENT_OPEN_BOOK_OK, true);
			if(!openBookSucceeded) {
				final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("");
				alertDialog.setMessage(getString(R.string.read_error));
				alertDialog.show();
			}
		}
	}

	@Override
	protected void onResume() {
		// User first, because checkBookUpdate reads its profiles; the list is loaded before a view
		// is shown and refreshed.
		initUser();

		checkBookUpdate();
		bookList = AppDatabase.getInstance(this).getBooks();
		if(currentView == null)
			showShelf();
		// onPause unloaded the map, so it is reloaded when the map was the view left showing.
		if(currentView == mapView)
			mapView.reloadMap(this);

		currentView.refresh(bookList);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Runs whenever the map view was ever created, even if the shelf or list is showing;
		// initMapView and onResume reload it later.
		if(mapView != null) {
			mapView.unloadMap();
			Map.unInit();
		}
		super.onPause();
	}

	/**
	 * Falls back to the default user when no logged-in user is found.
	 */
	private void initUser() {
		user = LoginAuthenticator.getLoggedInUser(this);

		if (user == null) {
			user = LoginAuthenticator.getDefaultUser();
		}
	}

	/**
	 * Content is cleared before the scroll view is added, so only one view is ever in it; edit
	 * state is reapplied to the shelf.
	 */
	private void showShelf(){
		setButtonSelected(shelfButton);
		getShelfView();
		updateBar(true);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		if(shelfScrollView == null){
			shelfScrollView = new ScrollView(this);
			shelfScrollView.removeAllViews();
			shelfScrollView.addView(shelfView, params);
		}
		content.removeAllViews();
		content.addView(shelfScrollView, params);

		currentView = shelfView;
		currentView.enableEdit(editable);
	}

	/**
	 * Same pattern as showShelf, but the list is added directly without a scroll wrapper and the
	 * bars get the filter background.
	 */
	private void showList(){
		setButtonSelected(listButton);
		getListView();
		updateBar(false);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		content.removeAllViews();
		content.addView(listView, params);

		currentView = listView;
		currentView.enableEdit(editable);
	}

	/**
	 * Same pattern as showList; initMapView either creates the map or reloads an existing one.
	 */
	private void showMap(){
		setButtonSelected(mapButton);
		initMapView();
		updateBar(false);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		content.removeAllViews();
		content.addView(mapView, params);

		currentView = mapView;
		currentView.enableEdit(editable);
	}

	private void getListView(){
		if(listView == null){
			listView = new LibraryListView(this);
			listView.setBookLibraryViewListener(this);
		}
	}

	private void initMapView(){
		if(mapView == null){
			mapView = new LibraryMap(this);
			mapView.setBookLibraryViewListener(this);
		}
		else{
			// onPause may have unloaded the map while another view was showing.
			mapView.reloadMap(this);
		}
	}

	/**
	 * The shelf gets its own toolbar images; list and map share the filter background.
	 */
	private void updateBar(boolean isShelf){
		if(isShelf){
			topBar.setBackgroundResource(R.drawable.shelf_toolbar_top);
			bottomBar.setBackgroundResource(R.drawable.shelf_toolbar_bottom);
		}
		else{
			topBar.setBackgroundResource(R.drawable.hg_filter);
			bottomBar.setBackgroundResource(R.drawable.hg_filter);
		}

	}

	private void getShelfView(){
		if(shelfView == null){
			shelfView = new ShelfView(this);
			shelfView.setBookLibraryViewListener(this);
		}
	}

	/**
	 * The badge stays hidden until every kiosk request has answered and at least one out-of-date
	 * book was found.
	 */
	private void checkBookUpdate() {
		update.setVisibility(View.GONE);

		tmpCount = 0;
		tmpCountOutOfDate = 0;

		// The user's profiles plus the additional profile form the query; a POD profile becomes
		// one profile per POD type under the same name.
		tmpProfiles = user.profiles();

		UserProfile existingProfile = LoginPersistence.getAdditionalProfile(this);
		if(existingProfile != null){
			if(BookType.POD.equals(existingProfile.bookType())){
				List<BookType> podTypes = BookType.getPODTypes();
				String name = existingProfile.name();
				for (BookType bt : podTypes) {
					tmpProfiles.add(new UserProfile(name, bt));
				}
			}
			else{
				tmpProfiles.add(existingProfile);
			}
		}

		Kiosk.getInstance().getBooksForUserProfiles(tmpProfiles, new Kiosk.BookRequestResultListener() {
			@Override
			public void onBookRequestResult(List<KioskBook> booklist) {
				// Each successful result counts once; errors are not counted, so if any request
				// fails tmpCount never reaches the profile count and the badge stays hidden.
				tmpCount++;
				for (KioskBook book : booklist) {
					AppDatabase.InstallStatus status = AppDatabase.getInstance(BookLibraryActivity.this).getInstallStatus(book);
					if(status.equals(AppDatabase.InstallStatus.OUT_OF_DATE)){
						tmpCountOutOfDate++;
					}
				}

				// Example: two user profiles plus a POD profile, with three POD types, give five
				// profiles; after the fifth result, with 1 and 2 out-of-date books found in two of
				// them, the badge shows "3".
				if(tmpCount == tmpProfiles.size()){
					if(tmpCountOutOfDate > 0){
						update.setVisibility(View.VISIBLE);
						update.setText(String.valueOf(tmpCountOutOfDate));
					}
					else{
						update.setVisibility(View.GONE);
					}

				}

			}
			@Override
			public void onBookRequestError(KioskServer.RequestResult errorType) {
			}
		});
	}

	/**
	 * Deselects the other two buttons and selects the given one, so exactly one of the three
	 * appears selected.
	 */
	private void setButtonSelected(ImageButton selected){
		if(listButton != selected)
			listButton.setSelected(false);
		if(mapButton != selected)
			mapButton.setSelected(false);
		if(shelfButton != selected)
			shelfButton.setSelected(false);

		selected.setSelected(true);
	}
}
