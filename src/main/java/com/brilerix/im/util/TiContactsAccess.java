/*
 * Reads phone contacts from the Android Contacts provider into a static cached list, and offers
 * helpers for contact photos. getPhoneContacts returns the cache until the application reports a
 * contacts change or clean() drops it. It rebuilds the list with one entry per phone row, holding
 * the display name and number, in provider sort-key order. When the READ_CONTACTS permission is
 * missing, an empty list is cached instead. The photo helpers work from a contact id.
 */
package com.brilerix.im.util;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.TiContactInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class TiContactsAccess {
	static final String TAG = "ContactsAccess";

	static final String SIMAccountName = "SIM";
	static final String PhoneAccountName = "Phone";

	private static Cursor phones = null;
	private static ArrayList<TiContactInfo> _list = null;

	public static void clean() {
		_list = null;
	}

	public static synchronized ArrayList<TiContactInfo> getPhoneContacts(
			Context context) {
		// Cache hit needs both a built list and no pending change flag; synchronized keeps two
		// callers from rebuilding at once.
		if (_list != null
				&& !BrilerixApplication.getInstance().isContactsChanged()) {
			return _list;
		}
		_list = new ArrayList<TiContactInfo>();
		PermissionsManager pm = PermissionsManager.getInstance();
		 // Without the permission the list stays empty, yet the change flag is still cleared
		 // below, so that empty list is served until the next change or clean().
		 if (pm.hasPermission(BrilerixApplication.getInstance(), Manifest.permission.READ_CONTACTS)) {			
			String[] projection = { Phone.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					Phone.NUMBER, Phone.PHOTO_ID };
			phones = context.getContentResolver().query(Phone.CONTENT_URI,
					projection, null, null, Phone.SORT_KEY_PRIMARY);
			if (phones != null) {
				while (phones.moveToNext()) {
					String name = phones
							.getString(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					TiContactInfo contacts = new TiContactInfo(name);
					// A contact with several numbers yields one entry per number, since the query
					// runs over phone rows.
					contacts.mainPhone = phones.getString(phones
							.getColumnIndex(Phone.NUMBER));
					_list.add(contacts);
				}
				// The cursor is closed and the static reference cleared right after the loop.
				phones.close();
				phones = null;

			}
		}
		BrilerixApplication.getInstance().setContactsChanged(false);
		return _list;
	}

	/**
	 * Returns null when the contact has no photo; the stream is closed in finally even if decoding
	 * fails.
	 */
	public static Bitmap getContactPhoto(Context context, long contactId) {
		Bitmap bmphoto = null;
		Uri person = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream input = ContactsContract.Contacts
				.openContactPhotoInputStream(context.getContentResolver(),
						person);
		if (input == null) {
			return null;
		} else {
			try {
				bmphoto = BitmapFactory.decodeStream(input);
			} finally {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			return bmphoto;
		}
	}
	
	/**
	 * 得到用uri表示的contact的头像地址
	 * @param context
	 * @param contactId
	 * @return
	 */
	public static String getContactPhotoUri(Context context, long contactId) {
		Uri person = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);
		return person.toString();
	}

}
