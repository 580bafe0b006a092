package com.syronor.sdk;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;

import org.linphone.core.LinphoneAddress;

/**
 * Finds the Android contact that holds a SIP address.
 */
public class ContactsManager {

	private static ContactsManager instance;

	public static synchronized ContactsManager getInstance() {
		if (instance == null) {
			instance = new ContactsManager();
		}
		return instance;
	}

	/**
	 * The contact whose SIP address is the address's user@domain, with or without "sip:", else
	 * null (also without the permission to read contacts).
	 */
	public LinphoneContact findContactFromAddress(LinphoneAddress address) {
		String sipAddress = address.getUserName() + "@" + address.getDomain();
		try (Cursor c = SipCoreManager.getInstance().mContext.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.DISPLAY_NAME},
				ContactsContract.Data.MIMETYPE + "=? AND " + SipAddress.SIP_ADDRESS + " IN (?,?)",
				new String[]{SipAddress.CONTENT_ITEM_TYPE, sipAddress, "sip:" + sipAddress}, null)) {
			if (c != null && c.moveToFirst()) {
				return new LinphoneContact(c.getString(0));
			}
		} catch (SecurityException e) {
			return null;
		}
		return null;
	}
}
