/*
 * Lets the user choose a storage location from a list that stays current while the dialog is open.
 * onCreate binds the list to an adapter over the locations field and posts an Updater. The Updater
 * re-reads the locations about once a second on the handler's thread and refreshes the list when
 * they change. Picking an entry sends its path to the listener and dismisses the dialog, and
 * dismissal stops the polling.
 */
package de.mellalor.android.vbooks.gui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.infrastructure.storage.StorageLocation;
import de.mellalor.android.vbooks.infrastructure.storage.StorageLocationUtils;
import de.mellalor.android.vbooks.infrastructure.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class SelectStorageLocationDialog extends Dialog {

	private static final int STORAGE_LOCATIONS_LIST_UPDATE_PERIOD_MS = 1000;

	private final IDialogListener listener;
	private final StorageListAdapter listAdapter = new StorageListAdapter();
	private final Handler handler = new Handler();
	private final Updater updater = new Updater();
	/**
	 * Only ever replaced as a whole by the updater, never changed in place, so the adapter and the
	 * click handler index one consistent list.
	 */
	private List<StorageLocation> locations = new ArrayList<StorageLocation>(); 
	
	public SelectStorageLocationDialog(Context context, IDialogListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_storage_location);
		setTitle(R.string.select_storage_dialog_title);
		((TextView) findViewById(R.id.dialog_select_storage_text)).setText(R.string.select_storage_dialog_text);
		ListView listView = (ListView) findViewById(R.id.dialog_select_storage_list);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onResult(locations.get(position).getPath());
				dismiss();
			}
		});
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				updater.stop();
			}
		});
		// Back presses and outside taps can't close the dialog, so the user leaves it by picking
		// an entry.
		setCancelable(false);
		// Runs the first poll right away instead of waiting one period.
		handler.post(updater);
	}

	private final class StorageListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return locations.size();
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
			View view = View.inflate(getContext(), R.layout.listitem_storage_location, null);
			TextView nameTextView = (TextView)view.findViewById(R.id.listitem_storage_name);
			TextView sizeTextView = (TextView)view.findViewById(R.id.listitem_storage_totalsize);
			nameTextView.setText(locations.get(position).getName());
			sizeTextView.setText(StringHelper.getReadableSizeForBytes(locations.get(position).getTotalBytes()));
			return view;
		}

	}

	@SuppressWarnings("synthetic-access")
	private class Updater implements Runnable {

		/**
		 * Checked after each poll. Once it is false the updater stops reposting, though a run that
		 * is already queued still executes one more time.
		 */
		private volatile boolean run = true;

		@Override
		public void run() {
			final List<StorageLocation> currentLocations = StorageLocationUtils.getStorageLocations(getContext());
			// List.equals compares elements in order using their equals, so the adapter is
			// notified only when the location list actually differs.
			if (!locations.equals(currentLocations)) {
				locations = currentLocations;
				listAdapter.notifyDataSetChanged();
			}
			if (run) {
				handler.postDelayed(this, STORAGE_LOCATIONS_LIST_UPDATE_PERIOD_MS);
			}
		}

		public void stop() {
			run = false;
		}

	}

}
