/*
 * Renders an HTML string as styled text in a TextView that fills this scroll view, so long content
 * can be scrolled.
 */
package de.mellalor.android.vbooks.gui.views;

import android.content.Context;
import android.text.Html;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class HtmlTextView extends ScrollView {

	public HtmlTextView(Context context, String text) {
		super(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		TextView tv = new TextView(context);
		tv.setText(Html.fromHtml(text));
		addView(tv, params);
	}

}
