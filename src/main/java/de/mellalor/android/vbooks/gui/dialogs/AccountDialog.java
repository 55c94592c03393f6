/*
 * Shows a list of accounts in a dialog and reports which row the user tapped. onCreate attaches an
 * inner adapter that reads the shared accounts field on every call, so updateList can swap the
 * list before or after the dialog is shown and the rows follow. A tap passes the row position, not
 * the account, to the listener and then dismisses the dialog, so the position only has meaning
 * against the list last passed to updateList.
 */
package de.mellalor.android.vbooks.gui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.infrastructure.contacts.AccountData;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the accounts a contact can be saved to, in the given order. A tap reports the position
 * and closes the dialog.
 */
public class AccountDialog extends Dialog {

	private final AccountSelectedListener listener;
	private final AccountListAdapter listAdapter = new AccountListAdapter();
	/**
	 * Starts empty, so the adapter reports zero rows until updateList is called; updateList stores
	 * the caller's list by reference.
	 */
	private List<AccountData> accounts = new ArrayList<AccountData>();

	public AccountDialog(Context context, AccountSelectedListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_contact_account);
		setTitle(R.string.where_to_save);
		ListView listView = (ListView) findViewById(R.id.account_dialog_list);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the accounts list as last set, and the listener is called
				// without a null check.
				listener.onAccountSelected(position);
				dismiss();
			}
		});
	}

	/**
	 * May be called before the dialog is shown.
	 */
	public void updateList(List<AccountData> accounts) {
		this.accounts = accounts;
		// Makes an attached ListView ask getCount and getView again; before onCreate no list view
		// uses the adapter yet, so the new list is simply read once it is attached.
		listAdapter.notifyDataSetChanged();
	}

	public interface AccountSelectedListener {
		void onAccountSelected(int pos);
	}

	private final class AccountListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return accounts.size();
		}

		@Override
		public Object getItem(int position) {
			return accounts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are the positions themselves, so they stay the same only while the list is
			// unchanged.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused, so each call inflates a fresh row.
			View view = View.inflate(getContext(), R.layout.listitem_account_entry, null);
			AccountData account = accounts.get(position);
			((ImageView) view.findViewById(R.id.accountIcon)).setImageDrawable(account.getmIcon());
			((TextView) view.findViewById(R.id.firstAccountLine)).setText(account.getmName());
			((TextView) view.findViewById(R.id.secondAccountLine)).setText(account.getmTypeLabel());
			return view;
		}

	}
}
