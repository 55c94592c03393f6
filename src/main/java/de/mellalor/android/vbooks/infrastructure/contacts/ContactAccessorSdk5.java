package de.mellalor.android.vbooks.infrastructure.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.widget.Toast;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.infrastructure.utils.StringHelper;
import de.mellalor.android.vbooks.model.book.Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's accounts and writes book entries as contacts through ContactsContract.
 */
public class ContactAccessorSdk5 {

	private final Context context;

	public ContactAccessorSdk5(Context context) {
		this.context = context;
	}

	/**
	 * The device's accounts in AccountManager order, with the label and icon of their type when
	 * the account's authenticator provides them.
	 */
	public List<AccountData> getAccounts() {
		AccountManager accountManager = AccountManager.get(context);
		AuthenticatorDescription[] descriptions = accountManager.getAuthenticatorTypes();
		List<AccountData> ret = new ArrayList<AccountData>();
		for (Account account : accountManager.getAccounts()) {
			CharSequence typeLabel = null;
			Drawable icon = null;
			for (AuthenticatorDescription description : descriptions) {
				if (description.type.equals(account.type)) {
					try {
						PackageManager pm = context.getPackageManager();
						typeLabel = pm.getResourcesForApplication(description.packageName).getString(description.labelId);
						icon = pm.getDrawable(description.packageName, description.iconId, null);
					} catch (Exception e) {
						// The account is still offered, only without label or icon.
					}
					break;
				}
			}
			ret.add(new AccountData(account.name, account.type, typeLabel, icon));
		}
		return ret;
	}

	/**
	 * Writes the entry as a contact into the account at the given position of getAccounts(); with
	 * no such account the contact gets none. A failure is shown as a message.
	 */
	public void createContactEntry(Entry entry, int account) {
		List<AccountData> accounts = getAccounts();
		AccountData accountData = (account >= 0 && account < accounts.size()) ? accounts.get(account) : null;
		try {
			insertContact(entry, accountData);
		} catch (ContactInsertionException e) {
			Toast.makeText(context, R.string.msg_contact_insertion_failed, Toast.LENGTH_LONG).show();
		}
	}

	private void insertContact(Entry entry, AccountData account) throws ContactInsertionException {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account != null ? account.getmType() : null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account != null ? account.getmName() : null)
				.build());
		addData(ops, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, entry.name(), -1);
		addData(ops, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, entry.address(),
				ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
		for (String phoneNumber : entry.phoneNumbers()) {
			addData(ops, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
					ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber,
					ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		}
		addData(ops, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Email.ADDRESS, entry.emailAddress(),
				ContactsContract.CommonDataKinds.Email.TYPE_WORK);
		addData(ops, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Website.URL, entry.webSiteUrl(),
				ContactsContract.CommonDataKinds.Website.TYPE_WORK);
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			throw new ContactInsertionException("Could not insert contact.", e);
		}
	}

	/**
	 * Adds a data row to the raw contact inserted first; empty values are left out, and a type
	 * of -1 sets none.
	 */
	private static void addData(List<ContentProviderOperation> ops, String mimeType, String column, String value, int type) {
		if (!StringHelper.hasText(value)) {
			return;
		}
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, mimeType)
				.withValue(column, value);
		if (type != -1) {
			// Every kind written here keeps its type in the common TYPE column (data2).
			builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type);
		}
		ops.add(builder.build());
	}
}
