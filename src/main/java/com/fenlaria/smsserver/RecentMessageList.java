/*
 * Keeps an in-memory list of SMS and MMS messages dated within the last 129600000 ms (36 hours),
 * read from the telephony content providers and sorted newest first. A message is identified by
 * its id together with its MMS flag, so an SMS and an MMS with the same id stay distinct. The
 * ready flag gates the indexed and id lookups: both return null until setReady(true), and reset
 * clears the list and the flag together. Sorting and lookups lock on the list, but loading does
 * not.
 */
package com.fenlaria.smsserver;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;

import com.fenlaria.smscomm.TextMessage;
import com.fenlaria.smscomm.Util;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;

public class RecentMessageList extends LinkedList<RecentMessage> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * False after construction and after reset; only setReady sets it true.
	 */
	private boolean mReady = false;
	private final Context mContext;
	
	public RecentMessageList(Context context) {
		mContext = context;
	}
	
	public void reset() {
		synchronized(this) {
			mReady = false;
			clear();
		}
	}
	
	public boolean isReady() {
		return mReady;
	}
	
	public void setReady(boolean ready) {
		mReady = ready;
	}
	
	/**
	 * Unlike the other lookups, this ignores the ready flag and takes no lock; it matches on id
	 * and MMS flag, not on object identity.
	 */
	public boolean contains(RecentMessage message) {
		for (RecentMessage m : this) {
			if (m.getId() == message.getId() && m.isMms() == message.isMms())
				return true;
		}
		
		return false;
	}
	
	public RecentMessage getMessage(int index) {
		synchronized(this) {
			RecentMessage m = null;
			
			// Returns null rather than throwing when the list is not ready or the index is past
			// the end, e.g. index 3 on a three-element list.
			if (mReady && size() > index) {
				m = get(index);
			}
			
			return m;
		}
	}
	
	/**
	 * Matches on id and MMS flag together, as contains does. Always null while not ready.
	 */
	public RecentMessage getMessageFromId(int id, boolean isMms) {
        synchronized(this) {
            if (mReady) {
                for (RecentMessage m : this) {
                    if (m.getId() == id && m.isMms() == isMms) {
                        return m;
                    }
                }
            }

            return null;
        }
    }

	// Load up all recent messages, both sms and mms
	public void loadAllRecentMessages() {
		// Both loaders append without checking for existing entries, so calling this on a
		// populated list adds duplicates unless reset runs first; the ready flag is left
		// unchanged.
		loadRecentSmsMessages();
		loadRecentMmsMessages();
		sort(true); // sort in reverse order
	}
	
	private void loadRecentMmsMessages() {
		String[] projection = new String[] {
			    Mms._ID, Mms.MESSAGE_BOX, Mms.THREAD_ID, Mms.READ, Mms.SEEN, Mms.DATE
			};
		Uri baseUri = Mms.CONTENT_URI;	
		// MMS dates are stored in seconds
		long earlyDate = new Date((System.currentTimeMillis() - 129600000L) / 1000).getTime();
		String messageSelection = Mms.DATE + " > ?";
		String[] selectionArgs = new String[] { String.valueOf(earlyDate) }; 
		Cursor messages = mContext.getContentResolver().query(
				baseUri, 
				projection, 
				messageSelection,
				selectionArgs, 
				Mms.DATE);
		
		RecentMessage message;
		long date, threadId;
		int isRead, isSeen, id, type, attachment;
		String address;
		
		while (messages.moveToNext()) {
			// Converted from seconds to milliseconds so MMS dates compare with SMS dates in the
			// shared sort.
			date = Util.getLong(messages, Mms.DATE) * 1000;
			threadId  = Util.getLong(messages, Mms.THREAD_ID);
			isRead = Util.getInt(messages, Mms.READ);
			isSeen = Util.getInt(messages, Mms.SEEN);
			id = Util.getInt(messages, Mms._ID);
			type = Util.getInt(messages, Mms.MESSAGE_BOX);
			attachment = 0;
				
			// The MMS query requests no address column, so the address comes from the thread, or
			// is an empty string when none is found.
			address = SmsUtil.getThreadAddress(threadId);
			if (address == null)
				address = "";
			
			message = new RecentMessage(id, threadId, address, null,
					"", date, type, isRead, isSeen, attachment, true);

			// Fills in the MMS content
			SmsUtil.setMmsContent(message);
			
			this.add(message);
		}
		messages.close();
	}
	
	private void loadRecentSmsMessages() {
		String[] messageProjection = new String[] {
		    Sms._ID, Sms.TYPE, Sms.ADDRESS, Sms.THREAD_ID, Sms.READ, Sms.SEEN, Sms.BODY, Sms.DATE
		};
		Uri baseUri = Sms.CONTENT_URI;

		// SMS dates are already in milliseconds, so the cutoff is not divided here.
		long earlyDate = new Date(System.currentTimeMillis() - 129600000L).getTime();
		String messageSelection = Sms.DATE + " > ?";
		String[] messageSelectionArgs = new String[] { String.valueOf(earlyDate) };
		Cursor messages = mContext.getContentResolver().query(
				baseUri, 
				messageProjection,
				messageSelection,
				messageSelectionArgs,
				Sms.DATE);
		
		RecentMessage message;
		String body, address;
		long date, threadId;
		int isRead, isSeen, id, type, attachment; // NOTE: nothing currently uses attachments in sms messages

		while (messages.moveToNext()) {
			type = Util.getInt(messages, Sms.TYPE);
			body = Util.getString(messages, Sms.BODY);
			date = Util.getLong(messages, Sms.DATE);
			threadId  = Util.getLong(messages, Sms.THREAD_ID);
			isRead = Util.getInt(messages, Sms.READ);
			isSeen = Util.getInt(messages, Sms.SEEN);
			id = Util.getInt(messages, Sms._ID);
			address = Util.getString(messages, Sms.ADDRESS);
			
			// The thread address is only a fallback when the row has no address of its own.
			if (address == null) {
				address = SmsUtil.getThreadAddress(threadId);
				if (address == null)
					address = "";
			}
			attachment = 0;

			message = new RecentMessage(id, threadId, address, null, 
					body, date, type, isRead, isSeen, attachment, false);
			
			this.add(message);
		}
		messages.close();
	}
	
	public void update(RecentMessage message, boolean sort) {
		// Looked up by id and MMS flag; an existing entry is kept rather than replaced. While the
		// list is not ready, the lookup returns null and the message is always added.
		RecentMessage oldVersion = getMessageFromId(message.getId(), message.isMms());
		
		synchronized (this) {
			if (oldVersion == null) {
				add(message);
			}
			
			if (sort) {
			    // Newest first, as loadAllRecentMessages sorts.
			    sort(true);
			}
		}
	}
	
	public void sort(boolean reverse) {
		synchronized (this) {
			if (reverse)
				Collections.sort(this, TextMessage.getReverseComparator());
			else
				Collections.sort(this, TextMessage.getComparator());
		}
	}
}
