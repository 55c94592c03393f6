/*
 * Shows an information screen inside one root layout and swaps it for imprint, login or license
 * screens when their buttons are tapped. Each show method creates its view once, caches it in a
 * field, records it as currentView, replaces the root's only child and sets the title. Back
 * returns to the information screen from any other screen, and it closes the dialog only from the
 * information screen itself.
 */
package de.mellalor.android.vbooks.gui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.gui.views.HtmlTextView;
import de.mellalor.android.vbooks.gui.views.InfoView;
import de.mellalor.android.vbooks.gui.views.LoginView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InfoDialog extends Dialog {

	private final RelativeLayout root;

	/**
	 * Only compared against infoView on back, so for the license screen it holds licenseView even
	 * though the root shows its scroll view.
	 */
	private View currentView;
	
	private InfoView infoView;
	
	private HtmlTextView imprintView;

	private ScrollView scrollView;
	private TextView licenseView;

	private LoginView loginView;
		
	public InfoDialog(Context context) {
		
		super(context);
		setContentView(R.layout.dialog_info);

		root = (RelativeLayout) findViewById(R.id.dialog_info_root_layout);
		
		// init with InfoView
		showInfoView();

		// connect login button to View
		Button b = (Button) infoView.findViewById(R.id.view_info_login);
		// infoView was created by the showInfoView call above, so these button lookups have a view
		// to search.
		b.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showLoginView();
				}
			}
		);
		
		// connect imprint button to View
		b = (Button) infoView.findViewById(R.id.view_info_imprint);
		b.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showImprintView();
				}
			}
		);
		
		// connect license button to View
		b = (Button) infoView.findViewById(R.id.view_info_license);
		b.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showLicenseView();
				}
			}
		);
	}
	
	public void onBackPressed() {
		if (currentView != infoView) {
			showInfoView();
		}
		else {
			super.onBackPressed();
		}
	}
	
	protected void showImprintView() {
		// Cached views are reused, so switching screens back and forth keeps a screen's state
		// instead of rebuilding it.
		if (imprintView == null) {
			imprintView = new HtmlTextView(getContext(), getContext().getString(R.string.imprint_text));
		}
		
		currentView = imprintView;
		
		root.removeAllViews();
		root.addView(imprintView);
		
		this.setTitle(getContext().getString(R.string.imprint));
	}
	
	protected void showLoginView() {
		if (loginView == null) {
			loginView = new LoginView(getContext());
		}
		
		currentView = loginView;
		
		root.removeAllViews();
		root.addView(loginView);
		
		this.setTitle(getContext().getString(R.string.login));

	}
	
	protected void showSettingView() {
	}
	
	private void showLicenseView() {
		// The scroll view and text view are built and filled together, so the license is read only
		// on the first visit.
		if (licenseView == null) {
			scrollView = new ScrollView(getContext());
			licenseView = new TextView(getContext());
			
			scrollView.addView(licenseView);
			licenseView.setText(readTextFromResource(R.raw.license));
		}
		
		// FILL_PARENT on both axes lets the scroll view take the whole root, so long text scrolls
		// inside it.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,	RelativeLayout.LayoutParams.FILL_PARENT);

		currentView = licenseView;
		
		root.removeAllViews();
		root.addView(scrollView, params);
		
		this.setTitle(getContext().getString(R.string.license));
	}
	
	private void showInfoView() {
		if (infoView == null) {
			infoView = new InfoView(getContext());
		}
		
		currentView = infoView;
		
		root.removeAllViews();
		root.addView(infoView);
		
		this.setTitle(getContext().getString(R.string.information));
	}

	/**
	 * Copies the raw resource byte by byte into a buffer and converts it with the platform's
	 * default charset. An IOException while reading prints its stack trace and leaves the result
	 * as an empty string.
	 */
	private String readTextFromResource(int resourceID) {
		String ret = "";
		InputStream raw = getContext().getResources().openRawResource(resourceID);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		int i;
		try {
			i = raw.read();
			while (i != -1) {
				stream.write(i);
				i = raw.read();
			}
			raw.close();
			ret = stream.toString();
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return ret;
	}
}
