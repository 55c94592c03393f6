/*
 * Shows a store book's logo, title and a status line, and makes the content tappable only when an
 * install can be offered. The install status and download state are checked once in onCreate. An
 * up-to-date book or one being downloaded just shows a notice, while any other book shows its
 * download size and becomes tappable.
 */
package de.mellalor.android.vbooks.gui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.infrastructure.AppDatabase;
import de.mellalor.android.vbooks.infrastructure.book.BookTypeHelper;
import de.mellalor.android.vbooks.infrastructure.kiosk.DownloadInstallBook;
import de.mellalor.android.vbooks.infrastructure.utils.StringHelper;
import de.mellalor.android.vbooks.model.book.KioskBook;

public class KioskBookDialog extends AlertDialog {

	private final KioskBook book;
	private View view;
	
	/**
	 * Read when the content is tapped, so it may be set after the dialog is shown.
	 */
	private IDialogListener listener;
	
	public KioskBookDialog(Context context, KioskBook book) {
		super(context);
		this.book = book;
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		view = View.inflate(getContext(), R.layout.dialog_kiosk_book, null);
		setContentView(view);
		
		ImageView logo = (ImageView) findViewById(R.id.dialog_kiosk_book_logo);
		logo.setImageResource(BookTypeHelper.getBookLogo(book.getType()));
		logo.setBackgroundResource(BookTypeHelper.getBackgroundColor(book.getType()));
		
		TextView title = (TextView) findViewById(R.id.dialog_kiosk_book_title);
		title.setText(book.getTitle());

		TextView info = (TextView) findViewById(R.id.dialog_kiosk_book_status);
		
		// check if we have to show the install status or offer the download
		AppDatabase.InstallStatus installStatus = AppDatabase.getInstance(getContext()).getInstallStatus(book);
		// For example, a book that is already up to date never reaches the download check, so the
		// up-to-date notice wins over a running download.
		if (installStatus == AppDatabase.InstallStatus.UP_TO_DATE) {
			info.setText(R.string.already_installed);
		}
		else if (DownloadInstallBook.getInstance(getContext()).isDownloading(book)) {
			info.setText(R.string.being_downloaded);
		}
		else {
			info.setText(StringHelper.getBookSizeText(book.getZipFileSize(), getContext()));
			// Only here is a click listener attached; the tap passes the KioskBook to onResult and
			// closes the dialog.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onResult(book);
					}
					dismiss();				
				}
			});
		}
	}
	
	public void setDialogListener(IDialogListener listener) {
		this.listener = listener;
	}
}
