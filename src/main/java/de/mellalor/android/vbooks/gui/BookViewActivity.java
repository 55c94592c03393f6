/*
 * Opens the book whose id arrives in the start intent, shows its pages in a PdfViewer and offers
 * several ways to move through them: previous and next buttons, a seek bar, a letter index strip,
 * a location or branch menu, and a full-text search whose hits are browsed one result page at a
 * time. Tapping a page looks up an entry and opens a DetailPanel with map, video, note, contact
 * and detail actions. UI state that must survive recreation is held in the inner LayoutState. It
 * is written in onSaveInstanceState and replayed through initLayout on restore and on every resume
 * after the first. goToPage is the central step: it moves the viewer and keeps the buttons, index
 * strip, header and seek bar in step.
 */
package de.mellalor.android.vbooks.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Global;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.gui.dialogs.AccountDialog;
import de.mellalor.android.vbooks.gui.dialogs.AddNoteDialog;
import de.mellalor.android.vbooks.gui.dialogs.EntryDetailDialog;
import de.mellalor.android.vbooks.gui.dialogs.IDialogListener;
import de.mellalor.android.vbooks.gui.dialogs.MapDialog;
import de.mellalor.android.vbooks.gui.views.CustomSearchInputField;
import de.mellalor.android.vbooks.gui.views.DetailPanel;
import de.mellalor.android.vbooks.gui.views.ListViewLayout;
import de.mellalor.android.vbooks.gui.views.PdfViewer;
import de.mellalor.android.vbooks.gui.views.VideoPlaybackView;
import de.mellalor.android.vbooks.infrastructure.AppDatabase;
import de.mellalor.android.vbooks.infrastructure.book.BookTypeHelper;
import de.mellalor.android.vbooks.infrastructure.contacts.AccountData;
import de.mellalor.android.vbooks.infrastructure.contacts.ContactAccessorSdk5;
import de.mellalor.android.vbooks.infrastructure.utils.DeviceInfo;
import de.mellalor.android.vbooks.infrastructure.utils.PageReadersHelper;
import de.mellalor.android.vbooks.infrastructure.utils.Pair;
import de.mellalor.android.vbooks.infrastructure.utils.StringHelper;
import de.mellalor.android.vbooks.model.book.Book;
import de.mellalor.android.vbooks.model.book.BookConstants;
import de.mellalor.android.vbooks.model.book.BookOpenException;
import de.mellalor.android.vbooks.model.book.Entry;
import de.mellalor.android.vbooks.model.book.IndexLetter;
import de.mellalor.android.vbooks.model.book.LibraryBook;
import de.mellalor.android.vbooks.model.book.PageArea;
import de.mellalor.android.vbooks.model.book.PagePoint;
import de.mellalor.android.vbooks.model.book.ResultPage;
import de.mellalor.android.vbooks.model.book.SearchResults;
import de.mellalor.android.vbooks.model.note.SavedNote;

import java.util.List;
import java.util.Map;

/**
 * The Class BookViewActivity.
 */
public class BookViewActivity extends Activity implements AccountDialog.AccountSelectedListener, DetailPanel.DetailPanelListener {

	/** The search index. */
	private TextView searchIndex;

	/** The Constant MAX_INDEX. */
	private static final int MAX_INDEX = 25;

	/** The page no. */
	private static final String INTENT_VALUE_PAGE_NO = "page_no";

	/**
	 * Intent extra key for the book id. Both start helpers set it and onCreate reads it to build
	 * and open the Book.
	 */
	private static final String INTENT_VALUE_BOOK_ID = "book_id";

	/** The book. */
	private Book book;

	/** The location button. */
	private Button locationButton;

	/** The menu button. */
	private Button menuButton;

	/** The rubrics button. */
	private Button rubricsButton;

	/** The rubrics layout. */
	private View rubricsLayout;

	/** The branch list. */
	Map<IndexLetter, Integer> branchList;

	/** The loc list. */
	Map<IndexLetter, Integer> locList;

	/** The pdf viewer. */
	private PdfViewer pdfViewer;

	/** The header text. */
	private TextView headerText;

	/** The total count. */
	private TextView totalCount;

	/** The detail panel layout. */
	private RelativeLayout detailPanelLayout;

	/** The search layout. */
	private View searchLayout;

	/** The book next button. */
	private ImageButton bookNextButton;

	/** The book pre button. */
	private ImageButton bookPreButton;

	/** The search next button. */
	private ImageButton searchNext;

	/** The search pre button. */
	private ImageButton searchPre;

	/** The info. */
	private ImageButton info;

	/** The seek bar text. */
	private TextView seekBarText;

	/** The seek bar. */
	private SeekBar seekBar;

	/** The libray book. */
	private LibraryBook libraryBook;

	/** The search input. */
	private CustomSearchInputField searchInput;

	/** The list view layout. */
	private LinearLayout listViewLayout;

	/** The progress dialog. */
	private ProgressDialog progressDialog;

	/** The menu layout. */
	private View menuLayout;

	/** The menu list. */
	private ListView menuList;

	/** The menu text. */
	private TextView menuText;

	/** The page helper. */
	private PageReadersHelper pageHelper;

	/** The search page helper. */
	private SearchPageHelper searchPageHelper;

	/** The page area helper. */
	private PageAreaHelper pageAreaHelper;

	/** The map. */
	private MapDialog map;

	/** The detail panel. */
	private DetailPanel detailPanel;

	/** The contact accessor. */
	private ContactAccessorSdk5 contactAccessor;

	/** The video layout. */
	// section to place and manage a video view
	private RelativeLayout videoLayout;

	/** The video playback view. */
	private VideoPlaybackView videoPlaybackView;

	/** The entry detail dialog. */
	private EntryDetailDialog entryDetailDialog;

	/** The menu adapter. */
	private MenuAdapter menuAdapter;

	/**
	 * Start.
	 * 
	 * @param activity
	 *            the activity
	 * @param bookId
	 *            the book id
	 * @param requestCode
	 *            the request code
	 */
	public static void start(Activity activity, String bookId, int requestCode) {
		// No page extra is set, so onCreate falls back to page 1. The activity is started for a
		// result, and onCreate reports RESULT_OK or RESULT_CANCELED with an open_book_ok flag.
		Intent intent = new Intent(activity, BookViewActivity.class);
		intent.putExtra(INTENT_VALUE_BOOK_ID, bookId);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Like start, but also passes the 1-based page number to open. onCreate uses it only on a
	 * fresh start; after recreation the saved page is used instead.
	 */
	public static void startWithPage(Activity activity, String bookId, int pageNo, int requestCode) {
		Intent intent = new Intent(activity, BookViewActivity.class);
		intent.putExtra(INTENT_VALUE_PAGE_NO, pageNo);
		intent.putExtra(INTENT_VALUE_BOOK_ID, bookId);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Setup order matters. The book is opened before any view wiring, the menu is built once
	 * libraryBook is known, the index strip and search widgets are wired, and only then is the
	 * first page shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialises the PDF library's global state before the layout holding the PdfViewer is
		// inflated and the book is opened.
		Global.Init(this);

		setContentView(R.layout.activity_bookview);

		searchIndex = (TextView) findViewById(R.id.activity_bookview_search_index);
		findViewById(R.id.activity_bookview_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BookViewActivity.this.finish();
			}
		});

		Intent intent = getIntent();
		String id = intent.getStringExtra(INTENT_VALUE_BOOK_ID);
		book = new Book(id);
		Intent return_intent = new Intent();
		// If opening fails, the result is set to RESULT_CANCELED, the activity finishes and the
		// method returns. None of the views below are wired and pdfViewer stays null, which
		// onDestroy checks for.
		try {
			book.open(this);
			return_intent.putExtra("open_book_ok", true);
			setResult(RESULT_OK, return_intent);
		} catch (BookOpenException e) {
			return_intent.putExtra("open_book_ok", false);
			setResult(RESULT_CANCELED, return_intent);
			finish();
			return;
		}
		// The database record supplies the book type and country used throughout. prepareMenu and
		// the logo lines depend on it, so it must be loaded before them.
		libraryBook = AppDatabase.getInstance(this).getBookById(id);
		menuList = (ListView) findViewById(R.id.activity_bookview_menu_list);
		menuText = (TextView) findViewById(R.id.activity_bookview_menu_text);
		headerText = (TextView) findViewById(R.id.activity_bookview_titel);

		menuButton = (Button) findViewById(R.id.activity_bookview_option);
		menuLayout = findViewById(R.id.activity_bookview_menu);
		rubricsLayout = findViewById(R.id.activity_bookview_rubrics_layout);
		locationButton = (Button) findViewById(R.id.activity_bookview_location_button);
		rubricsButton = (Button) findViewById(R.id.activity_bookview_rubrics_button);

		// Needs menuButton, menuList, menuText, menuLayout and the rubric views found just above.
		prepareMenu();

		findViewById(R.id.activity_bookview_logo_area).setBackgroundResource(BookTypeHelper.getBackgroundColor(libraryBook.getType()));
		((ImageView) findViewById(R.id.activity_bookview_logo)).setImageResource(BookTypeHelper.getBookLogo(libraryBook.getType()));

		if (pageHelper == null) {
			pageHelper = new PageReadersHelper();
		}
		searchPageHelper = new SearchPageHelper();
		pageAreaHelper = new PageAreaHelper();
		searchLayout = findViewById(R.id.activity_bookview_search_layout);

		totalCount = (TextView) findViewById(R.id.activity_bookview_seekbar_total_count);
		// The total page count is shown next to the seek bar.
		totalCount.setText(String.valueOf(book.getPageCount(this)));
		detailPanelLayout = (RelativeLayout) findViewById(R.id.activity_bookview_detail_panel_layout);

		pdfViewer = (PdfViewer) findViewById(R.id.activity_bookview_padviewer);
		pdfViewer.setSingleTappListener(new PdfViewer.PdfListener() {

			@Override
			public void onSingleTap(int x, int y) {
				handleSingleTap(x, y);
			}

			@Override
			public void onPageDisplayed() {
				// PdfViewer reports only its first page display. While the search view is open, as
				// after recreation, that runs the search again on the UI thread with the current
				// input. The current result-page index is passed on.
				if (searchPageHelper.isSearchView) {

					SearchResults searchresult = book.search(searchInput.getText());
					handleSearchResult(searchresult, searchPageHelper.currentSearchResultPage);
				}
			}
		});

		listViewLayout = (ListViewLayout) findViewById(R.id.activity_bookview_index);
		seekBarText = (TextView) findViewById(R.id.activity_bookview_seekbar_text);
		seekBar = (SeekBar) findViewById(R.id.activity_bookview_seekbar);
		// Seek bar progress is 0-based while pages are 1-based. For a 120-page book the progress
		// runs 0 to 119 and maps to pages 1 to 120.
		seekBar.setMax(book.getPageCount(this) - 1);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Shows the 1-based page under the thumb while dragging. The bubble is visible
				// only between start and stop of tracking.
				seekBarText.setText(String.valueOf(progress + 1));
				seekBarText.invalidate();

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				seekBarText.setVisibility(View.VISIBLE);

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// On release the thumb position becomes a page number, and the viewer moves only
				// if it differs from the current page. Unlike goToPage, the seek bar is not set
				// again here because it already sits at that position. A failed page load shows a
				// non-cancelable dialog whose OK button finishes the activity.
				seekBarText.setVisibility(View.GONE);
				int pageNo = seekBar.getProgress() + 1;
				if (pageNo != pageHelper.getCurrentPageNoInBook()) {
					boolean success = pdfViewer.gotoPage(pageNo, book);
					if (success) {
						updateNavigationButtons(pageNo);
						pageHelper.setCurrentPageNoInBook(pageNo);
						updateIndexList(pageNo);
						setHeaderText(pageNo);
					} else {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BookViewActivity.this);
						alertDialogBuilder.setTitle(R.string.pdf_corrupt_title);
						alertDialogBuilder.setMessage(R.string.pdf_corrupt).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
				}
			}
		});

		bookNextButton = (ImageButton) findViewById(R.id.activity_bookview_next_btn);
		bookNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The page helper works out the next or previous page number, and goToPage applies
				// it.
				goToPage(pageHelper.getNextPageNo(book.getPageCount(BookViewActivity.this)));

			}
		});
		bookPreButton = (ImageButton) findViewById(R.id.activity_bookview_pre_btn);
		bookPreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				goToPage(pageHelper.getPreviousPageNo());
			}
		});

		// Builds the letter strip for the helper's current page before the first navigation, then
		// wires the search buttons and input.
		updateIndexList(pageHelper.getCurrentPageNoInBook());
		initSearchBehaviours();

		// Only a fresh start opens the intent's page, defaulting to 1. On recreation,
		// onRestoreInstanceState runs initLayout, which moves to the saved page.
		if (savedInstanceState == null) {
			int pageNo = intent.getIntExtra(INTENT_VALUE_PAGE_NO, 1);
			goToPage(pageNo);
		}

	}

	/**
	 * Update hits list menu.
	 * 
	 * @param hits
	 *            the hits
	 */
	private void updateHitsListMenu(List<Pair<String, Integer>> hits) {
		// Turns the menu button into a toggle for the hit list, replacing the listener prepareMenu
		// set. The browse button calls prepareMenu again when search is left.
		menuButton.setText(R.string.hit);
		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (menuLayout.getVisibility() == View.GONE) {
					menuLayout.setVisibility(View.VISIBLE);
				}
				else {
					menuLayout.setVisibility(View.GONE);
				}

			}
		});
		updateMenu(hits, getString(R.string.hit));

	}

	/**
	 * Prepare menu.
	 */
	private void prepareMenu() {
		// GS and GSR books get a branch menu. Every other type, including POD_GS, goes through the
		// white-pages menu, even though updateIndexList and setHeaderText treat POD_GS like a
		// branch book.
		switch (libraryBook.getType()) {
		case GS:
		case GSR:
			prepareMenuYellowPages();
			break;
		default:
			prepareMenuWhitePages();
			break;
		}

	}

	/**
	 * Prepare menu yellow pages.
	 */
	private void prepareMenuYellowPages() {

		// The branch list is loaded once and put into the menu at once. The button only toggles
		// the menu's visibility.
		final List<Pair<String, Integer>> branches = book.getBranchesList();
		updateMenu(branches, getString(R.string.choose_branch));
		menuButton.setText(R.string.branches);
		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (menuLayout.getVisibility() == View.GONE) {
					menuLayout.setVisibility(View.VISIBLE);
				}
				else {
					menuLayout.setVisibility(View.GONE);
				}

			}
		});
	}

	/**
	 * Prepare menu white pages.
	 */
	private void prepareMenuWhitePages() {

		// Four cases, chosen by which lists have entries. With neither list the menu button and
		// header are hidden. With both, a chooser appears. With only one, that list fills the
		// menu. Rubrics come from the book's branch list.
		final List<Pair<String, Integer>> locs = book.getLocationsList();
		final List<Pair<String, Integer>> rubrics = book.getBranchesList();

		// hide buttons in case no list
		if ((locs == null || locs.size() == 0) && (rubrics == null || rubrics.size() == 0)) {
			menuButton.setVisibility(View.GONE);
			headerText.setVisibility(View.GONE);
		}
		else if (locs != null && locs.size() > 0 && rubrics != null && rubrics.size() > 0) {
			// With both lists, the menu button toggles the rubric chooser and closes an open menu.
			// The location and rubric buttons each fill the one shared menu list with their own
			// list and show it.
			menuButton.setText(R.string.choices);
			menuButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (menuLayout.getVisibility() == View.VISIBLE) {
						menuLayout.setVisibility(View.GONE);
					}
					if (rubricsLayout.getVisibility() == View.GONE) {
						rubricsLayout.setVisibility(View.VISIBLE);
					}
					else {
						rubricsLayout.setVisibility(View.GONE);
					}

				}
			});
			locationButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (menuLayout.getVisibility() == View.GONE) {
						menuLayout.setVisibility(View.VISIBLE);
					}
					rubricsLayout.setVisibility(View.GONE);
					updateMenu(locs, getString(R.string.choose_location));
				}
			});
			rubricsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (menuLayout.getVisibility() == View.GONE) {
						menuLayout.setVisibility(View.VISIBLE);
					}
					rubricsLayout.setVisibility(View.GONE);
					updateMenu(rubrics, getString(R.string.choose_rubric));
				}
			});
		}
		else if (locs != null && locs.size() > 0) {
			// Only locations exist, so the menu is filled up front and the button just toggles it.
			updateMenu(locs, getString(R.string.choose_location));
			menuButton.setText(R.string.locations);
			menuButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (menuLayout.getVisibility() == View.GONE) {
						menuLayout.setVisibility(View.VISIBLE);
					}
					else {
						menuLayout.setVisibility(View.GONE);
					}

				}
			});
		}
		else if (rubrics != null && rubrics.size() > 0) {
			// Only rubrics exist, so the menu is filled up front and the button just toggles it.
			updateMenu(rubrics, getString(R.string.choose_rubric));
			menuButton.setText(R.string.rubrics);
			menuButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (menuLayout.getVisibility() == View.GONE) {
						menuLayout.setVisibility(View.VISIBLE);
					}
					else {
						menuLayout.setVisibility(View.GONE);
					}

				}
			});
		}

	}

	/**
	 * Update menu.
	 * 
	 * @param list
	 *            the menu entries
	 * @param menuTitel
	 *            the menu title
	 */
	private void updateMenu(List<Pair<String, Integer>> list, String menuTitel) {

		// A new adapter is made for each call. MenuAdapter counts a null list as empty, so a
		// missing list gives an empty menu, not a crash.
		menuText.setText(menuTitel);
		menuAdapter = new MenuAdapter(list);
		menuList.setAdapter(menuAdapter);
	}

	/**
	 * Update index list.
	 * 
	 * @param pageNo
	 *            the page no
	 */
	private void updateIndexList(int pageNo) {
		// Branch-type books use one book-wide letter index. All other books use the index for the
		// location of the given page, so the strip changes when paging crosses a location.
		// Afterwards exactly one of locList and branchList is non-null, and goToPageForIndex
		// relies on that.
		switch (libraryBook.getType()) {
		case GS:
		case GSR:
		case POD_GS:
			locList = null;
			branchList = book.getIndexForBranches();
			break;
		default:
			branchList = null;
			String location = book.getLocationForPage(pageNo);
			locList = book.getIndexForLocation(location, pageNo);
			break;
		}

		// The strip is rebuilt from scratch each time. The info button is created once and then
		// reused, and only its enabled state changes.
		listViewLayout.removeAllViews();
		if (info == null) {
			info = new ImageButton(this);

			info.setScaleType(ImageView.ScaleType.FIT_CENTER);
			info.setPadding(2, 2, 2, 2);
			info.setImageResource(R.drawable.icon_info);
			info.setBackgroundResource(R.drawable.index_button);
			info.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Jumps to the book's imprint page and, in search mode, clears the hit
					// highlights.
					int pageNo = book.getImprintPageNumber();
					goToPage(pageNo);
					if (layoutState.isSearchMode) {
						pdfViewer.removeHighlights();
					}
				}
			});
		}

		// In search mode the info button is disabled along with the letters.
		info.setEnabled(!this.layoutState.isSearchMode);

		// Every child gets weight 1, so the info button and the 26 letter buttons share the
		// strip's space equally.
		LinearLayout.LayoutParams parmas = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		listViewLayout.addView(info, parmas);

		// The adapter is used only as a view factory. Its views are added straight to the layout,
		// with a null convert view and parent.
		IndexAdapter adapter = new IndexAdapter();

		for (int i = 0; i < adapter.getCount(); i++) {
			listViewLayout.addView(adapter.getView(i, null, null), parmas);
		}

	}

	/**
	 * The Class LayoutState.
	 */
	private class LayoutState {

		/** The show map. */
		private boolean showMap;

		/** The show detail. */
		private boolean showDetail;

		/**
		 * Restored from the bundle. initLayout reopens the search view only when this has text.
		 */
		private String searchTerm;

		/** The search page. */
		private int searchPage;

		/** The entry. */
		private Entry entry;

		/** The is search mode. */
		private boolean isSearchMode;

		/** The show video. */
		private boolean showVideo;

		/** The play video. */
		private boolean playVideo;

		/** The video current position. */
		private int videoCurrentPosition;

		/** The show entry detail. */
		private boolean showEntryDetail;

		/**
		 * Instantiates a new layout object based on a {@link Bundle}.
		 * 
		 * @param savedInstanceState
		 *            the saved instance state
		 */
		LayoutState(Bundle savedInstanceState) {
			// Reads every saved key. A missing key gives Bundle's default of false, 0 or null. The
			// page number goes straight into pageHelper rather than into this object, so
			// pageHelper must already exist. It does, because restore runs after onCreate.
			this.showMap = savedInstanceState.getBoolean("showmap");
			this.showDetail = savedInstanceState.getBoolean("showdetail");
			pageHelper.setCurrentPageNoInBook(savedInstanceState.getInt("page_no"));
			this.searchTerm = savedInstanceState.getString("search_term");
			this.searchPage = savedInstanceState.getInt("search_page");
			this.entry = (Entry) savedInstanceState.getSerializable("entry");
			this.isSearchMode = savedInstanceState.getBoolean("is_search_mode");
			this.showVideo = savedInstanceState.getBoolean("show_video");
			this.playVideo = savedInstanceState.getBoolean("play_video");
			this.videoCurrentPosition = savedInstanceState.getInt("video_current_position");
			this.showEntryDetail = savedInstanceState.getBoolean("show_entry_detail");
		}

		/**
		 * Instantiates a new layout state.
		 */
		public LayoutState() {
		}

		/**
		 * Saves this layout into a {@link Bundle}.
		 * 
		 * @param savedInstanceState
		 *            the saved instance state
		 */
		void save(Bundle savedInstanceState) {
			// showdetail is taken from the panel's actual visibility, not from the flag.
			savedInstanceState.putBoolean("showmap", this.showMap);
			savedInstanceState.putBoolean("showdetail",
					detailPanel != null && detailPanel.getVisibility() == View.VISIBLE);
			savedInstanceState.putInt("page_no", pageHelper.getCurrentPageNoInBook());
			// The search term and result page are written only while the search view is open.
			// Otherwise the keys are absent, restore reads null, and initLayout does not reopen
			// search.
			if (searchPageHelper.isSearchView) {
				savedInstanceState.putString("search_term", searchPageHelper.searchTerm);
				savedInstanceState.putInt("search_page", searchPageHelper.currentSearchResultPage);
			}
			savedInstanceState.putSerializable("entry", this.entry);
			savedInstanceState.putBoolean("is_search_mode", this.isSearchMode);
			savedInstanceState.putBoolean("show_video", this.showVideo);
			// Play state and position are saved only once a video view has been looked up by
			// showVideo.
			if (videoPlaybackView != null) {
				savedInstanceState.putBoolean("play_video", videoPlaybackView.isPlaying());
				savedInstanceState.putInt("video_current_position", videoPlaybackView.getCurrentPosition());
			}
			savedInstanceState.putBoolean("show_entry_detail", this.showEntryDetail);
		}
	}

	/**
	 * The Class IndexAdapter.
	 */
	private class IndexAdapter extends BaseAdapter {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// Positions 0 to 25, one button per letter. The same MAX_INDEX bounds the forward
			// search in getPageNo.
			return MAX_INDEX + 1;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int index = position;
			// StringHelper maps the position to the letter shown on the button. The position is
			// also the index into IndexLetter used by goToPageForIndex.
			final String indexLetter = StringHelper.getAlphabetFromIndex(position);

			Button tv = new Button(BookViewActivity.this);

			// The text size depends on orientation: 20sp in portrait, 14sp otherwise.
			if (DeviceInfo.getOrientation(BookViewActivity.this) == Configuration.ORIENTATION_PORTRAIT) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			}
			else {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			}

			tv.setTypeface(null, Typeface.BOLD);
			tv.setText(indexLetter);
			tv.setPadding(0, 0, 0, 0);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundResource(R.drawable.index_button);

			// In search mode the letters are grey, disabled and get no click listener. The strip
			// is rebuilt whenever the mode changes, so this is decided when each view is built.
			if (layoutState.isSearchMode) {
				tv.setEnabled(false);
				tv.setTextColor(Color.GRAY);
			}
			else {
				tv.setTextColor(Color.BLACK);
				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						goToPageForIndex(index);

					}
				});
			}
			return tv;
		}
	}

	/** The layout state. */
	private LayoutState layoutState = new LayoutState();

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves layout state after the framework has saved its view state into the same bundle.
		this.layoutState.save(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Layout state is rebuilt and replayed before the framework restores view state. By then
		// onCreate has made pageHelper, which the LayoutState constructor writes to.
		this.initLayoutState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** The first resume. */
	private boolean firstResume = true;

	@Override
	protected void onPause() {

		// The map is hidden, not dismissed. showMap later dismisses the hidden dialog before
		// showing its replacement.
		if (this.map != null) {
			this.map.hide();
		}

		// Forwards the lifecycle to the Map view class.
		de.mellalor.android.vbooks.gui.views.Map.onPause();

		// remember the playback state of a video
		if (videoPlaybackView != null) {
			// The playback state is captured here so a later resume can restart the video at the
			// same position.
			layoutState.playVideo = videoPlaybackView.isPlaying();
			layoutState.videoCurrentPosition = videoPlaybackView.getCurrentPosition();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		// The first resume follows onCreate or restore, which already laid everything out. Each
		// later resume runs initLayout again, which reopens the detail panel, map, video and entry
		// dialog and returns to the current page.
		super.onResume();
		de.mellalor.android.vbooks.gui.views.Map.onResume();
		if (this.firstResume) {
			this.firstResume = false;
		}
		else {
			this.initLayout();
		}
	}

	@Override
	protected void onDestroy() {
		book.close();
		if (this.pdfViewer != null) {
			// pdfViewer is null when opening the book failed in onCreate.
			this.pdfViewer.onDestroy();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// While the detail panel is shown, back first closes a playing video and then the panel
		// itself. Only with no panel does the default handling finish the activity. The video
		// branch relies on showVideo having set videoPlaybackView and videoLayout.
		if (this.layoutState.showDetail) {
			if (this.layoutState.showVideo) {
				this.layoutState.showVideo = false;
				layoutState.playVideo = false;
				videoPlaybackView.stopPlayback();
				videoPlaybackView.setVisibility(View.GONE);
				videoLayout.setVisibility(View.GONE);
			}
			else {
				this.layoutState.showDetail = false;
				this.detailPanel.setVisibility(View.GONE);
			}
		}
		else {
			super.onBackPressed();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.mellalor.android.vbooks.gui.views.DetailPanel.DetailPanelListener#onShowMap()
	 */
	@Override
	public void onShowMap() {
		showMap();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.mellalor.android.vbooks.gui.views.DetailPanel.DetailPanelListener#onAddToContact()
	 */
	@Override
	public void onAddToContact() {
		addContactToPhone();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.mellalor.android.vbooks.gui.views.DetailPanel.DetailPanelListener#onShowVideo()
	 */
	@Override
	public void onShowVideo() {
		// Both flags are set before the action type is checked. The video opens only for a
		// PLAY_VIDEO entry and always starts at position 0.
		layoutState.showVideo = true;
		layoutState.playVideo = true;
		if (layoutState.entry.actionType() == Entry.ActionType.PLAY_VIDEO) {
			this.showVideo(layoutState.entry.actionTarget(), true, 0);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.mellalor.android.vbooks.gui.views.DetailPanel.DetailPanelListener#onShowDetail()
	 */
	@Override
	public void onShowDetail() {
		// Dismissing the old dialog runs its listener, which clears showEntryDetail, so the flag
		// is set to true only after that. Keeping the flag lets a save or later resume reopen the
		// dialog through initLayout.
		if (this.entryDetailDialog != null) {
			this.entryDetailDialog.dismiss();
		}
		this.entryDetailDialog = new EntryDetailDialog(this, layoutState.entry, this.libraryBook.getType(), this.libraryBook.getCountry());
		this.entryDetailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				layoutState.showEntryDetail = false;
			}
		});
		this.layoutState.showEntryDetail = true;
		this.entryDetailDialog.show();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.mellalor.android.vbooks.gui.views.DetailPanel.DetailPanelListener#onFreeCall()
	 */
	@Override
	public void onFreeCall() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.mellalor.android.vbooks.gui.views.DetailPanel.DetailPanelListener#onCanceled()
	 */
	@Override
	public void onCanceled() {
		// Only the flag is cleared, so a later save or resume does not reopen the panel.
		this.layoutState.showDetail = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.mellalor.android.vbooks.gui.views.DetailPanel.DetailPanelListener#onAddNote()
	 */
	@Override
	public void onAddNote() {
		// An existing note for this entry and book prefills the dialog; otherwise it starts empty.
		// On a String result the note is added if none existed, or updated by its key if it did.
		// Any other result is ignored.
		final SavedNote note = AppDatabase.getInstance(this).getSavedNoteForEntry(this.layoutState.entry, this.libraryBook);
		AddNoteDialog addNote;

		if (note != null) {
			addNote = new AddNoteDialog(this, note.getNoteText());
		}
		else {
			addNote = new AddNoteDialog(this, "");
		}
		addNote.setDialogListener(new IDialogListener() {
			public void onCancel() {
				// Nothing to do
			};

			public void onDismiss() {
				// Nothing to do
			};

			@Override
			public void onResult(Object result) {
				if (result instanceof String) {
					String s = (String) result;
					if (note == null) {
						AppDatabase.getInstance(BookViewActivity.this).addNote((String) result, layoutState.entry,
								libraryBook);
					}
					else {
						AppDatabase.getInstance(BookViewActivity.this).updateNote(note.getNoteKey(), s);
					}
				}

			}
		});
		addNote.show();
		// Clearing these window flags lets the dialog take input focus, and the soft input mode
		// makes the keyboard appear at once.
		addNote.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		addNote.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.mellalor.android.vbooks.gui.views.DetailPanel.DetailPanelListener#onShare()
	 */
	@Override
	public void onShare() {
		// Sharing only shows a fixed long toast.
		Toast.makeText(this, "Teilen auf Facebook aktuell nicht verfügbar.", Toast.LENGTH_LONG).show();

	}

	/**
	 * Inits the layout state.
	 * 
	 * @param savedInstanceState
	 *            the saved instance state
	 */
	private void initLayoutState(Bundle savedInstanceState) {
		// Replaces the default state with the restored one, then replays it.
		this.layoutState = new LayoutState(savedInstanceState);
		initLayout();
	}

	/**
	 * Inits the layout.
	 */
	private void initLayout() {
		// Replays the state in order: detail panel, map, video, entry dialog, page, then search
		// view. The search term and result page are put into the helper before showSearchView,
		// because onPageDisplayed reads them to rerun the search.
		if (this.layoutState.showDetail) {
			this.showDetailPanel();
		}
		if (this.layoutState.showMap) {
			this.showMap();
		}
		if (this.layoutState.showVideo) {
			// The video source comes from the restored entry.
			this.showVideo(layoutState.entry.actionTarget(), this.layoutState.playVideo,
					this.layoutState.videoCurrentPosition);
		}
		// show the current entry detail dialog
		if (this.layoutState.showEntryDetail) {
			onShowDetail();
		}

		// Also rebuilds the strip, header, buttons and seek bar for the restored page.
		this.goToPage(pageHelper.getCurrentPageNoInBook());

		if (StringHelper.hasText(this.layoutState.searchTerm)) {
			this.searchPageHelper.searchTerm = layoutState.searchTerm;
			this.searchPageHelper.currentSearchResultPage = this.layoutState.searchPage;
			this.searchPageHelper.showSearchView();
		}
	}


	/**
	 * Handle single tap.
	 * 
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 */
	protected void handleSingleTap(int x, int y) {
		// The tap point is tested against the current page. layoutState.entry is overwritten even
		// on a miss. The sentinel is compared by reference, so a miss must return that exact
		// constant.
		this.layoutState.entry = this.book.getEntryForHitPoint(pageHelper.getCurrentPageNoInBook(), new PagePoint(x, y));
		if (this.layoutState.entry != BookConstants.ENTRY_NOT_FOUND) {
			this.showDetailPanel();

		}
	}

	/**
	 * Show map.
	 */
	private void showMap() {
		// A map dialog that onPause hid is closed before its replacement is shown. Its dismiss
		// listener is removed first, so it does not clear showMap for the new one.
		if (this.map != null) {
			// Removing the listener first stops the old dialog from clearing showMap.
			this.map.setOnDismissListener(null);
			this.map.dismiss();
		}
		// The map is sized 400 by 600 density-independent units. At density 2.0 that gives an 800
		// by 1200 pixel window.
		this.map = new MapDialog(this, this.layoutState.entry, this.libraryBook.getType(),
				this.libraryBook.getCountry());
		this.map.getWindow().setLayout((int) (400 * DeviceInfo.getDensity(this)),
				(int) (600 * DeviceInfo.getDensity(this)));
		this.map.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				layoutState.showMap = false;
			}
		});
		this.map.show();
		// The flag is set after show. The dismiss listener clears it, so saving state only reopens
		// a map that is still open.
		this.layoutState.showMap = true;
	}

	/**
	 * Show detail panel.
	 */
	private void showDetailPanel() {

		// A new panel is built for the current entry on every call and replaces any earlier child
		// of the container.
		this.layoutState.showDetail = true;

		this.detailPanel = new DetailPanel(this, layoutState.entry, libraryBook);
		this.detailPanel.setDetailPanelListener(this);
		this.detailPanel.setVisibility(View.VISIBLE);

		this.detailPanelLayout.removeAllViews();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		this.detailPanelLayout.addView(this.detailPanel, params);
	}

	/**
	 * Inits the search behaviours.
	 */
	private void initSearchBehaviours() {
		// Next and previous move through result pages, not book pages.
		searchNext = (ImageButton) findViewById(R.id.activity_bookview_search_next_btn);
		searchPre = (ImageButton) findViewById(R.id.activity_bookview_search_pre_btn);
		searchNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchPageHelper.showNextPage();
			}
		});
		searchPre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchPageHelper.showPreviousPage();
			}
		});
		searchInput = (CustomSearchInputField) findViewById(R.id.activity_bookview_search_input);
		final View searchDummy = findViewById(R.id.activity_bookview_search_input_dummy);

		Button browse = (Button) findViewById(R.id.activity_bookview_search_browse);

		// A tap on the dummy field opens the search view. It does not start a search.
		searchDummy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchPageHelper.showSearchView();

			}
		});
		// Leaving search hides the view and clears the results, leaves search mode, rebuilds the
		// strip with its letters enabled, and restores the book type's menu in place of the hit
		// list.
		browse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchPageHelper.hideSearchView();
				layoutState.isSearchMode = false;
				updateIndexList(pageHelper.getCurrentPageNoInBook());
				prepareMenu();
			}
		});

		searchInput.setEditTextOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean ret = false;
				// Enter is handled on key up only. That event is consumed, while key down and
				// other keys return false. The trimmed term needs at least two characters: "a "
				// trims to "a", length 1, and gets the toast. The search runs off the UI thread
				// behind a non-cancelable progress dialog.
				if (KeyEvent.KEYCODE_ENTER == keyCode) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (StringHelper.hasText(searchInput.getText()) && searchInput.getText().trim().length() > 1) {
							searchInput.hideSoftKeyboard(BookViewActivity.this);
							showProgressDialog(BookViewActivity.this);
							SearchAsync sa = new SearchAsync();
							sa.execute(searchInput.getText().trim());
						}
						else {
							Toast.makeText(BookViewActivity.this, R.string.need_at_less_2_letters, Toast.LENGTH_LONG)
									.show();
						}
						ret = true;
					}
				}
				return ret;
			}
		}

		);

	}

	/**
	 * Handle search result.
	 * 
	 * @param searchresult
	 *            the searchresult
	 */
	private void handleSearchResult(SearchResults searchresult, int pageNo) {
		// pageNo is an index into the result pages. A new search passes 0, and the rerun from
		// onPageDisplayed passes the saved index.
		int count = searchresult.resultsList().size();
		// With no hits the previous highlights and counters are cleared, and in search mode the hit
		// list is emptied with them, but the search mode flag is left unchanged.
		if (count == 0) {
			this.searchPageHelper.clearResult();
			if (this.layoutState.isSearchMode) {
				this.updateMenu(searchresult.resultsList(), getString(R.string.hit));
			}
			Toast.makeText(BookViewActivity.this, R.string.no_hit_find, Toast.LENGTH_LONG).show();
		}
		else {
			// On hits, search mode is entered and the menu becomes the hit list. The helper takes
			// the term, hit count and result pages, then shows the result page at pageNo.
			// Rebuilding the strip disables the letters.
			this.layoutState.isSearchMode = true;
			this.updateHitsListMenu(searchresult.resultsList());
			this.searchPageHelper.searchTerm = searchresult.searchedTerm();
			this.searchPageHelper.totalCount = count;
			this.searchPageHelper.searchResultPages = searchresult.resultPages();
			this.searchPageHelper.showPage(pageNo);
			this.updateIndexList(pageNo);
		}
	}

	/**
	 * Go to page.
	 * 
	 * @param pageNo
	 *            the page no
	 */
	private void goToPage(int pageNo) {

		// Everything that depends on the current page is updated together: buttons, helper, strip,
		// header and seek bar. Its progress is the page minus 1. On failure none of them change,
		// and a non-cancelable dialog finishes the activity when confirmed.
		boolean success = pdfViewer.gotoPage(pageNo, book);
		if (success) {
			this.updateNavigationButtons(pageNo);
			this.pageHelper.setCurrentPageNoInBook(pageNo);
			this.updateIndexList(pageNo);
			this.setHeaderText(pageNo);
			this.seekBar.setProgress(pageNo - 1);
		}
		else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			// set title
			alertDialogBuilder.setTitle(R.string.pdf_corrupt_title);

			// set dialog message
			alertDialogBuilder
					.setMessage(R.string.pdf_corrupt)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							BookViewActivity.this.finish();
						}
					});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
		}
	}

	/**
	 * Update navigation buttons.
	 * 
	 * @param pageNo
	 *            the page no
	 */
	private void updateNavigationButtons(int pageNo) {

		// Page 1 disables previous, and the last page disables next. A one-page book has both
		// disabled.
		if (pageNo == 1) {
			this.bookPreButton.setEnabled(false);
		}
		else {
			this.bookPreButton.setEnabled(true);
		}
		if (pageNo == this.book.getPageCount(this)) {
			this.bookNextButton.setEnabled(false);
		}
		else {
			this.bookNextButton.setEnabled(true);
		}
	}

	/**
	 * Sets the header text.
	 * 
	 * @param pageNo
	 *            the new header text
	 */
	private void setHeaderText(int pageNo) {
		// Branch-type books show the page's branch, or a prompt if it has none.
		switch (this.libraryBook.getType()) {
		case GS:
		case GSR:
		case POD_GS:
			String s = book.getBranchForPage(pageNo);
			if (!StringHelper.hasText(s)) {
				s = getString(R.string.pls_choose_a_branch);
			}
			this.headerText.setText(s);

			break;
		default:
			String location = book.getLocationForPage(pageNo);
			String phoneCode = book.getPhonePrefixForPage(pageNo);
			String branch = book.getBranchForPage(pageNo);
			// Other books show the location, a space and the phone prefix, for example "Berg
			// 0123". With all three values empty a location prompt is shown. With only location
			// and prefix empty the branch name is shown.
			String s1 = location + " " + phoneCode;
			if (!StringHelper.hasText(location) && !StringHelper.hasText(phoneCode) && !StringHelper.hasText(branch)) {
				s1 = getString(R.string.pls_choose_a_location);
			}
			else if (!StringHelper.hasText(location) && !StringHelper.hasText(phoneCode)) {
				s1 = branch;
			}
			headerText.setText(s1);
			break;
		}

	}

	/**
	 * Go to page for index.
	 * 
	 * @param index
	 *            the index
	 */
	private void goToPageForIndex(int index) {
		// -1 means no page. locList is checked first, and updateIndexList leaves only one of the
		// two maps set.
		int pageNo = -1;

		if (this.locList != null) {
			pageNo = getPageNo(index, this.locList);
		}
		else if (this.branchList != null) {
			pageNo = getPageNo(index, branchList);
		}

		// When no page is found the tap does nothing.
		if (pageNo > 0) {
			goToPage(pageNo);
		}
	}

	/**
	 * Gets the page no.
	 * 
	 * @param index
	 *            the index
	 * @param list
	 *            the list
	 * @return the page no
	 */
	private int getPageNo(int index, Map<IndexLetter, Integer> list) {

		// If the tapped letter has no page, the search walks forward to the next letter that has
		// one. For example, if letters 3 and 4 are missing and 5 is present, letter 5's page is
		// used. Walking past MAX_INDEX returns -1. IndexLetter must have at least MAX_INDEX + 1
		// constants.
		int pageNo = -1;
		if (!list.containsKey(IndexLetter.values()[index])) {
			do {
				if (index < MAX_INDEX) {
					index++;
				}
				else {
					return pageNo;
				}
			} while (!list.containsKey(IndexLetter.values()[index]));
			pageNo = list.get(IndexLetter.values()[index]);
		}
		else {
			pageNo = list.get(IndexLetter.values()[index]);
		}
		return pageNo;
	}

	/**
	 * The Class SearchAsync.
	 */
	private class SearchAsync extends AsyncTask<String, Void, SearchResults> {
		@Override
		protected void onPostExecute(SearchResults result) {
			// Runs on the UI thread after the background search. It closes the progress dialog and
			// shows the first result page, index 0.
			BookViewActivity.this.hideProgressDialog();
			BookViewActivity.this.handleSearchResult(result, 0);
		}

		@Override
		protected SearchResults doInBackground(String... params) {
			// Runs the book search off the UI thread with the trimmed term from the input
			// listener.
			String searchTerm = params[0];
			return book.search(searchTerm);
		}
	}

	/**
	 * The Class PageAreaHelper.
	 */
	private class PageAreaHelper {

		public PageAreaHelper() {
			super();
		}

		/** The page areas. */
		List<PageArea> pageAreas;

		/**
		 * Draw page areas.
		 */
		public void drawPageAreas() {
			// Hands the areas last set by showSearchPage to the viewer for highlighting.
			BookViewActivity.this.pdfViewer.drawEntryHighlight(this.pageAreas);
		}
	}

	/**
	 * The Class SearchPageHelper.
	 */
	private class SearchPageHelper {

		/** The current search result page. */
		private int currentSearchResultPage;

		/** The search result pages. */
		private List<ResultPage> searchResultPages;

		/** The search term. */
		private String searchTerm;

		/** The total count. */
		private int totalCount;

		/** The is search view. */
		private boolean isSearchView = false;

		/**
		 * Show search view.
		 */
		private void showSearchView() {
			// Only shows the search bar and focuses its input. Setting isSearchView makes
			// onPageDisplayed and save treat search as open.
			this.isSearchView = true;

			BookViewActivity.this.searchLayout.setVisibility(View.VISIBLE);
			BookViewActivity.this.searchInput.requestFocusForEditText(BookViewActivity.this);
		}

		/**
		 * Clear result.
		 */
		public void clearResult() {
			// Clears highlights, the hit counter text and the results. The current result index
			// and isSearchView are left as they are.
			BookViewActivity.this.pdfViewer.removeHighlights();
			BookViewActivity.this.searchIndex.setText("");
			this.searchResultPages = null;
			this.searchTerm = "";
			this.totalCount = 0;
		}

		/**
		 * Hide search view.
		 */
		private void hideSearchView() {
			this.isSearchView = false;

			// INVISIBLE hides the search bar but keeps its space in the layout.
			BookViewActivity.this.searchLayout.setVisibility(View.INVISIBLE);
			BookViewActivity.this.searchInput.hideSoftKeyboard(BookViewActivity.this);
			clearResult();
		}

		/**
		 * Show page.
		 * 
		 * @param index
		 *            the index
		 */
		private void showPage(int index) {
			// Ignored while there are no results. The index is a position in searchResultPages,
			// not a book page number.
			if (this.searchResultPages == null || this.searchResultPages.size() == 0) {
				return;
			}
			this.currentSearchResultPage = index;
			showSearchPage();
		}

		/**
		 * Show next page.
		 */
		private void showNextPage() {
			if (this.searchResultPages == null || this.searchResultPages.size() == 0) {
				return;
			}
			// Next stops at the last result page and previous at the first, so repeated taps stay
			// at the ends.
			this.currentSearchResultPage = getNextPage();
			showSearchPage();
		}

		/**
		 * Show previous page.
		 */
		void showPreviousPage() {
			if (this.searchResultPages == null || this.searchResultPages.size() == 0) {
				return;
			}
			this.currentSearchResultPage = getPrePage();
			showSearchPage();
		}

		/**
		 * Show search page.
		 * 
		 * @param pageNoInBook
		 *            the page no in book
		 */
		private void showSearchPage(int pageNoInBook) {
			// Maps a book page number to its result index. The loop does not stop at a match. With
			// no match nothing changes.
			for (int i = 0; i < this.searchResultPages.size(); i++) {
				if (this.searchResultPages.get(i).pageNumber() == pageNoInBook) {
					this.currentSearchResultPage = i;
					showSearchPage();
				}
			}
		}

		/**
		 * Show search page.
		 */
		private void showSearchPage() {

			// Previous is disabled at index 0 and next at the last index; with one result page
			// both are disabled.
			if (this.currentSearchResultPage == 0) {
				BookViewActivity.this.searchPre.setEnabled(false);
			}
			else {
				BookViewActivity.this.searchPre.setEnabled(true);
			}
			if (this.currentSearchResultPage == this.searchResultPages.size() - 1) {
				BookViewActivity.this.searchNext.setEnabled(false);
			}
			else {
				BookViewActivity.this.searchNext.setEnabled(true);
			}
			ResultPage rp = this.searchResultPages.get(this.currentSearchResultPage);
			// Hit indexes are 0-based and shown 1-based. For example, first 4, last 6 and total 20
			// are passed as 5, 7 and 20.
			String s = StringHelper.getSearchPageIndexText(BookViewActivity.this, rp.firstHitIndex() + 1,
					rp.lastHitIndex() + 1, this.totalCount);

			BookViewActivity.this.searchIndex.setText(s);
			int pageNo = this.searchResultPages.get(this.currentSearchResultPage).pageNumber();
			// The page is shown first, then its hit areas for the term are looked up and
			// highlighted.
			BookViewActivity.this.goToPage(pageNo);
			BookViewActivity.this.pageAreaHelper.pageAreas = BookViewActivity.this.book.findHitAreasForPage(pageNo,
					this.searchTerm);
			BookViewActivity.this.pageAreaHelper.drawPageAreas();

		}

		/**
		 * Gets the next page.
		 * 
		 * @return the next page
		 */
		private int getNextPage() {
			// With three result pages, 0 gives 1, 1 gives 2, and 2 stays at 2.
			return (this.currentSearchResultPage < this.searchResultPages.size() - 1) ? (this.currentSearchResultPage + 1)
					: this.searchResultPages.size() - 1;
		}

		/**
		 * Gets the pre page.
		 * 
		 * @return the pre page
		 */
		private int getPrePage() {
			// Index 0 stays at 0; any other index steps back by one.
			return (this.currentSearchResultPage > 0) ? (this.currentSearchResultPage - 1) : 0;
		}
	}

	/**
	 * The Class MenuAdapter.
	 */
	private class MenuAdapter extends BaseAdapter {

		/** The list. */
		private final List<Pair<String, Integer>> list;

		/**
		 * Instantiates a new menu adapter.
		 * 
		 * @param list
		 *            the list
		 */
		public MenuAdapter(List<Pair<String, Integer>> list) {
			// The list is kept as given and may be null. getCount then reports 0.
			this.list = list;
		}

		@Override
		public int getCount() {
			return this.list == null ? 0 : this.list.size();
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

			// A fresh row is inflated on every call, and convertView is not reused.
			View view = View.inflate(BookViewActivity.this, R.layout.listitem_book_view_menu, null);
			final Pair<String, Integer> pair = this.list.get(position);
			TextView key = (TextView) view.findViewById(R.id.listitem_book_view_menu_key);
			key.setText(pair.getFirst());
			TextView page = (TextView) view.findViewById(R.id.listitem_book_view_menu_page);
			page.setText(getString(R.string.page) + " " + String.valueOf(pair.getSecond()));

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In search mode the pair's number is taken as a book page and mapped to its
					// result page, and the header shows the pair's text. Otherwise the number is
					// passed straight to goToPage. The menu closes after either path.
					if (layoutState.isSearchMode) {
						searchPageHelper.showSearchPage(pair.getSecond());
						headerText.setText(pair.getFirst());
					}
					else {
						goToPage(pair.getSecond());
					}

					menuLayout.setVisibility(View.GONE);
				}
			});

			return view;
		}
	}

	/**
	 * Adds the contact to phone.
	 */
	private void addContactToPhone() {
		// With more than one account a chooser dialog is shown, and it calls back
		// onAccountSelected. With none, one or a null list, account index 0 is used directly.
		this.contactAccessor = new ContactAccessorSdk5(this);

		List<AccountData> accounts = contactAccessor.getAccounts();
		if (accounts != null && accounts.size() > 1) {
			final AccountDialog accountDialog = new AccountDialog(this, this);
			accountDialog.updateList(accounts);
			accountDialog.show();
		}
		else {
			onAccountSelected(0);
		}
	}

	/**
	 * Show video.
	 * 
	 * @param videoUrl
	 *            the video url
	 */
	private void showVideo(String videoUrl, boolean startPlaying, int videoPosition) {

		// Views are looked up on each call and stored for onBackPressed, onPause and save.
		this.videoLayout = (RelativeLayout) this.findViewById(R.id.video_relative_layout);
		// Setting a null listener still marks the layout clickable, so touches on it are consumed
		// rather than reaching the page beneath.
		this.videoLayout.setOnClickListener(null);
		this.videoLayout.setVisibility(View.VISIBLE);

		this.videoPlaybackView = (VideoPlaybackView) this.findViewById(R.id.view_video_playback);
		this.videoPlaybackView.setVisibility(View.VISIBLE);
		this.videoPlaybackView.play(this, videoUrl, startPlaying, videoPosition);

	}

	@Override
	public void onAccountSelected(int pos) {
		// Creates a phone contact from the current entry under the chosen account position.
		contactAccessor.createContactEntry(layoutState.entry, pos);
		Toast.makeText(this, getString(R.string.contact_added), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Show progress dialog.
	 * 
	 * @param context
	 *            the context
	 */
	private void showProgressDialog(Context context) {

		// Shows an indeterminate dialog with no title that cannot be cancelled. The field keeps
		// the last one so hideProgressDialog can dismiss it.
		progressDialog = ProgressDialog.show(context, "", getString(R.string.search_book), true);
		progressDialog.setCancelable(false);
	}

	/**
	 * Hide progress dialog.
	 */
	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
