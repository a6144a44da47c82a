/*
 * Fills itself from the contacts provider with each contact that has a phone number, sorted by id,
 * and compares two lists entry by entry. isEqual compares position by position, so equal content
 * only matches when both lists were loaded and sorted the same way. loadAll appends without
 * clearing, so a second call on the same list adds every contact again.
 */
package com.fenlaria.smsserver;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings("serial")
public class ContactList extends ArrayList<Contact> {
	
	public static final String TAG = "ContactList";
	
	public boolean isEqual(ContactList other) {
		if (other == this)
			return true;
		
		final int count = size();
		if (count != other.size())
			return false;
		
		for (int iContact = 0; iContact < count; ++iContact) {
			Contact c1 = get(iContact);
			Contact c2 = other.get(iContact);
			if (!c1.isEqual(c2))
				return false;
		}
		return true;
	}
	
	public void loadAll(Context context) {
		Log.d(TAG, "Begin loadAll");
		
		String[] projection = new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.HAS_PHONE_NUMBER,
				ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
		};
		
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
		if (cur != null) {
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					String id = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					String name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
					int has_phone = 0;
					try {
						// HAS_PHONE_NUMBER is read as a string and parsed. A null or non-numeric
						// value throws NumberFormatException, which leaves has_phone at 0, so the
						// contact is skipped.
						has_phone = Integer.parseInt(cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
					} catch (NumberFormatException e) { }
					if (has_phone > 0) {
						// The number comes from a separate lookup per contact, not from this
						// cursor.
						String number = SmsUtil.getContactNumber(context, id);
						String photoUri = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
						add(new Contact(id, name, number, photoUri));
					}
				}
			}
			cur.close();
			// Sorting happens only when the query returned a cursor. A null cursor leaves the list
			// unchanged and unsorted.
			Collections.sort(this, Contact.getComparator());
			Log.d(TAG, "End loadAll()");
		}
	}
}
