package de.mellalor.android.vbooks.gui.views;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.mellalor.android.vbooks.R;

/**
 * Start page of the info dialog: the version line and the login, imprint and license buttons,
 * which the dialog wires.
 */
public class InfoView extends RelativeLayout {

	public InfoView(Context context) {
		super(context);
		inflate(context, R.layout.view_info, this);

		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "";
		}
		((TextView) findViewById(R.id.view_info_version)).setText("Version " + version);
	}
}
