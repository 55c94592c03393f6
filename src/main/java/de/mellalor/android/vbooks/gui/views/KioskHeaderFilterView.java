/*
 * Header with six filter tabs that reports the chosen book type to an optional listener. Tab 0 is
 * the "all" tab and maps to null; tabs 1 to 5 map in order to TB, POD, OE, GS and GSR.
 * getSelectedType applies the same mapping to the tab that is selected now.
 */
package de.mellalor.android.vbooks.gui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.model.book.BookType;

public class KioskHeaderFilterView extends RelativeLayout {

	private TabWidget tabs;
	private OnFilterSelectedListener listener;

	public void setOnFilterSelectedListener(OnFilterSelectedListener listener) {
		this.listener = listener;
	}

	public KioskHeaderFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.view_kiosk_filter, this);
		tabs = findViewById(R.id.kiosk_filter);
		// The first, unfiltered tab starts selected; the six tab views are added in the order that
		// getBookTypeForIndex expects.
		tabs.setCurrentTab(0);
		tabs.addView(findViewById(R.id.kiosk_filter_all));
		tabs.addView(findViewById(R.id.kiosk_filter_tb));
		tabs.addView(findViewById(R.id.kiosk_filter_pod));
		tabs.addView(findViewById(R.id.kiosk_filter_oetb));
		tabs.addView(findViewById(R.id.kiosk_filter_gs));
		tabs.addView(findViewById(R.id.kiosk_filter_gsr));

		tabs.setTabSelectionListener(new TabWidget.OnTabSelectionChanged() {
			@Override
			public void onTabSelectionChanged(int tabIndex, boolean clicked) {
				// With no listener set, a tab change only updates the widget.
				if (listener != null) {
					listener.onFilterSelected(getBookTypeForIndex(tabIndex));
				}
			}
		});
	}

	/**
	 * Index 0 and any index outside 1 to 5 fall through and return null, the same as the "all"
	 * tab.
	 */
	private BookType getBookTypeForIndex(int tabIndex) {
		BookType type = null;
		switch (tabIndex) {
			case 1:
				type = BookType.TB;
				break;
			case 2:
				type = BookType.POD;
				break;
			case 3:
				type = BookType.OE;
				break;
			case 4:
				type = BookType.GS;
				break;
			case 5:
				type = BookType.GSR;
				break;
		}
		return type;
	}

	public BookType getSelectedType() {
		return getBookTypeForIndex(tabs.getSelected());
	}

	public interface OnFilterSelectedListener {
		public void onFilterSelected(BookType bookType);
	}
}
