/*
 * Shows and drives the download and install state of one kiosk book. setBook picks the starting
 * buttons from the install status. The load or update button starts a download through the shared
 * DownloadInstallBook instance, with this view as its status listener, and the callbacks then move
 * the progress bar, status text and buttons. A download starts only while Wi-Fi is connected;
 * otherwise a dialog is shown. setBook must run before any button is pressed, since startDownload
 * and onError read the stored book and status, and a successful install records the book in the
 * app database.
 */
package de.mellalor.android.vbooks.gui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.infrastructure.AppDatabase;
import de.mellalor.android.vbooks.infrastructure.kiosk.DownloadInstallBook;
import de.mellalor.android.vbooks.infrastructure.kiosk.DownloadInstallResultType;
import de.mellalor.android.vbooks.infrastructure.storage.StorageUtils;
import de.mellalor.android.vbooks.infrastructure.utils.DeviceInfo;
import de.mellalor.android.vbooks.model.book.Book;
import de.mellalor.android.vbooks.model.book.BookOpenException;
import de.mellalor.android.vbooks.model.book.KioskBook;
import de.mellalor.android.vbooks.model.book.LibraryBook;

public class KioskDownloadStatusView extends RelativeLayout implements
		DownloadInstallBook.StatusListener {

	/**
	 * Set by setBook; it decides whether an error restores the update or the load button, and it
	 * is passed on to addDownload.
	 */
	private AppDatabase.InstallStatus installStatus;
	private KioskBook book;
	private Button loadButton;
	private ProgressBar progressBar;
	private TextView statusText;
	private View progressArea;
	private Button updateButton;
	private Button installedText;

	public KioskDownloadStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public KioskDownloadStatusView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Inflates the layout into this view and caches its children; both constructors call it, so
	 * the fields exist before setBook runs.
	 */
	public void init(Context context) {
		inflate(context, R.layout.view_kiosk_download_status, this);
		progressBar = findViewById(R.id.kiosk_download_progressbar);
		statusText = findViewById(R.id.kiosk_download_status_text);
		loadButton = findViewById(R.id.kiosk_download_button);
		installedText = findViewById(R.id.kiosk_download_installed_button);
		progressArea = findViewById(R.id.kiosk_download_progress_area);
		updateButton = findViewById(R.id.kiosk_download_update_button);
		loadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownloadOrDisplayErrorNoWifi();
			}
		});
	}

	/**
	 * UP_TO_DATE hides the load button and progress area and shows the installed marker.
	 * OUT_OF_DATE reveals the update button. Any other status keeps the inflated defaults, where
	 * the load button handles the click.
	 */
	public void setBook(KioskBook book, AppDatabase.InstallStatus installStatus) {
		this.book = book;
		this.installStatus = installStatus;
		switch (installStatus) {
			case UP_TO_DATE:
				loadButton.setVisibility(View.GONE);
				statusText.setText(getContext().getString(R.string.already_installed));
				progressArea.setVisibility(View.GONE);
				installedText.setVisibility(View.VISIBLE);
				break;
			case OUT_OF_DATE:
				updateButton.setVisibility(VISIBLE);
				// The update button hides itself only when the download really starts; without
				// Wi-Fi it stays visible and a dialog is shown.
				updateButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (DeviceInfo.isWifiConnected(getContext())) {
							updateButton.setVisibility(GONE);
							startDownload();
						} else {
							displayDialogNoWifi();
						}
					}
				});
				break;
			default:
				break;
		}
	}

	public void startDownloadOrDisplayErrorNoWifi() {
		if (DeviceInfo.isWifiConnected(getContext())) {
			startDownload();
		} else {
			displayDialogNoWifi();
		}
	}

	/**
	 * Shows the progress area before queuing. The target folder is the books storage path plus a
	 * name derived from the book URL, with a trailing slash, so each book gets its own directory.
	 */
	private void startDownload() {
		progressArea.setVisibility(View.VISIBLE);
		DownloadInstallBook
				.getInstance(getContext())
				.addDownload(
						book,
						this,
						StorageUtils.getStorageBooksPath(getContext())
								+ StorageUtils.getFileNameFromUrlWithoutExtn(book.getUrl()) + "/",
						installStatus);
	}

	private void displayDialogNoWifi() {
		AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
		alertDialog.setTitle(R.string.no_wifi);
		alertDialog.setMessage(getContext().getString(R.string.need_wifi));
		alertDialog.show();
	}

	@Override
	public void onDownloadProgress(int progress) {
		loadButton.setVisibility(View.GONE);
		progressBar.setProgress(progress);
		statusText.setText(getContext().getString(R.string.being_downloaded));
	}

	@Override
	public void onInstallProgress(int progress) {
		// A value of 100 or more leaves the view unchanged; the finished state is set by
		// onInstallSuccess.
		if (progress < 100) {
			statusText.setText(getContext().getString(R.string.being_installed));
			loadButton.setVisibility(View.GONE);
			progressBar.setProgress(progress);
		}
	}

	@Override
	public void onProgressCanceled() {
		// Returns to the starting load state: button visible, text empty, progress zero.
		loadButton.setVisibility(View.VISIBLE);
		statusText.setText("");
		progressBar.setProgress(0);
	}

	@Override
	public void onDownloadWait() {
		loadButton.setVisibility(View.GONE);
		statusText.setText(getContext().getString(R.string.in_waiting_list));
	}

	@Override
	public void onInstallSuccess() {
		statusText.setText(getContext().getString(R.string.already_installed));
		progressArea.setVisibility(View.GONE);
		installedText.setVisibility(View.VISIBLE);

		LibraryBook lbook;
		//we need to extract the year from the installed book, if it's not in the kiosk book
		//this is the actual installed year value
		String year = book.getYear();
		// A missing or empty kiosk year is taken from the installed book, which is opened to read
		// it. A year of zero or less keeps the kiosk value, an open failure is only logged, and
		// the book is closed on both paths.
		if (year == null || "".equals(year)) {
			Book installedBook = new Book(book.getId());
			try {
				installedBook.open(getContext());
				int yearInt = installedBook.getYearNumber();
				if (yearInt > 0) {
					//we only accept different year, if it is valid
					year = String.valueOf(yearInt);
				}
			} catch (BookOpenException e) {
				e.printStackTrace();
			}
			installedBook.close();
		}

		// The library entry copies the kiosk metadata, except for the year, which may have been
		// replaced above.
		lbook = new LibraryBook(
				book.getId(),
				book.getTitle(),
				year,
				book.getExpirationDate(),
				book
						.getType(),
				book.getZipFileSize(),
				book.getVersion(), book.getLocations(), book.getProfileName(), book.getCountry());

		AppDatabase.getInstance(getContext()).addBook(lbook);
	}

	@Override
	public void onError(DownloadInstallResultType result) {
		// Restores the button that started the download, chosen by the status from setBook, then
		// clears the text and progress.
		if (installStatus.equals(AppDatabase.InstallStatus.OUT_OF_DATE)) {
			updateButton.setVisibility(View.VISIBLE);
		} else {
			loadButton.setVisibility(View.VISIBLE);
		}
		statusText.setText("");
		progressBar.setProgress(0);
		switch (result) {
			case WRITE_ERROR:
				if (installStatus == AppDatabase.InstallStatus.OUT_OF_DATE) updateButton.setVisibility(View.VISIBLE);
				AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
				alertDialog.setTitle("");
				alertDialog.setMessage(getContext().getString(R.string.write_error));
				alertDialog.show();
				break;
			// I/O and database failures share one installation-error dialog; WIFI_NA reuses the
			// no-Wi-Fi dialog, and any other result shows no dialog.
			case IOEXEPTION:
			case DATABASE_ERROR:
				alertDialog = new AlertDialog.Builder(getContext()).create();
				alertDialog.setTitle("");
				alertDialog.setMessage(getContext().getString(R.string.installation_error));
				alertDialog.show();
				break;
			case WIFI_NA:
				displayDialogNoWifi();
				break;
			default:
				break;
		}
	}

}
