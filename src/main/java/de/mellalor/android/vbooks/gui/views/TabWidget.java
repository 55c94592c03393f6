package de.mellalor.android.vbooks.gui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab strip whose tabs may sit anywhere in the same layout. Each view passed to addView becomes
 * the next tab; a view that already has a parent stays where it is. The selected tab is marked
 * with setSelected, so a state_selected background shows it.
 */
public class TabWidget extends LinearLayout {

	private final List<View> tabs = new ArrayList<View>();
	private int selected;
	private OnTabSelectionChanged listener;

	public TabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTabSelectionListener(OnTabSelectionChanged listener) {
		this.listener = listener;
	}

	@Override
	public void addView(View child) {
		if (child.getParent() == null) {
			super.addView(child);
		}
		final int index = tabs.size();
		tabs.add(child);
		child.setClickable(true);
		child.setSelected(index == selected);
		child.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentTab(index);
				if (listener != null) {
					listener.onTabSelectionChanged(index, true);
				}
			}
		});
	}

	/**
	 * Selects the tab without reporting it. An index set before its tab is added is kept.
	 */
	public void setCurrentTab(int index) {
		selected = index;
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).setSelected(i == index);
		}
	}

	public int getSelected() {
		return selected;
	}

	public interface OnTabSelectionChanged {
		void onTabSelectionChanged(int tabIndex, boolean clicked);
	}
}
