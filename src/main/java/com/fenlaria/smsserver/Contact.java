/*
 * Holds one contact's id, name, number and photo URI, all fixed at construction. It turns them
 * into a ContactPacket for sending, compares contacts field by field, and orders them by id.
 */
package com.fenlaria.smsserver;

import android.content.Context;
import android.text.TextUtils;

import com.fenlaria.smscomm.ContactPacket;

import java.util.Comparator;

public class Contact {

	private final String mId, mName, mNumber, mPhotoUri;
	
	public Contact(String id, String name, String number, String photoUri) {
		mId = id;
		mName = name;
		mNumber = number;
		mPhotoUri = photoUri;
	}
	
	public ContactPacket createContactPacket(Context context) {
		// The photo stays null when there is no photo URI, so the packet is then built without a
		// thumbnail.
		byte[] photo = null;
		if (mPhotoUri != null)
			photo = SmsUtil.loadContactPhotoThumbnail(context, mPhotoUri);
		return new ContactPacket(mName, mNumber, photo);
	}
	
	public boolean isEqual(Contact other) {
		// TextUtils.equals treats two nulls as equal, so contacts that both lack a photo URI can
		// still match.
		return TextUtils.equals(mId, other.mId) &&
			   TextUtils.equals(mName, other.mName) &&
			   TextUtils.equals(mNumber, other.mNumber) &&
			   TextUtils.equals(mPhotoUri, other.mPhotoUri);
	}
	
	public static Comparator<Contact> getComparator() {
		return new Comparator<Contact>() {
			@Override
			public int compare(Contact object1, Contact object2) {
				String id1 = object1.mId;
				String id2 = object2.mId;
				// Ids compare as strings, not numbers: "10" sorts before "9". Both ids must be
				// non-null.
				return id1.compareTo(id2);
			} 
		};
	}
}
