package com.fenlaria.smsserver;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fenlaria.mms.R;
import com.fenlaria.mms.util.DraftCache;
import com.fenlaria.smscomm.ConversationInfo;
import com.fenlaria.smscomm.TextMessage;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Readers and writers lock on the list itself. Lookups return null until a load has finished.
 */
public class ConversationList extends LinkedList<Conversation> {

	private static final long serialVersionUID = 1L;

	private static final String TAG = "ConversationList";
	
	private boolean mConversationsReady;
	private final Context mContext;
	
	public ConversationList(Context context) {
		mContext = context;
		mConversationsReady = false;
	}
	
	public void reset() {
		synchronized(this) {
			mConversationsReady = false;
			clear();
		}
	}
	
	public boolean isReady() {
		return mConversationsReady;
	}
	
	private void setReady(boolean ready) {
		mConversationsReady = ready;
	}
	
	public Conversation getConversation(int index) {
		synchronized(this) {
			Conversation conv = null;
			// Returns null while a load is running or when the index is at or past the end.
			if (mConversationsReady && size() > index) {
				conv = get(index);
			}
			return conv;
		}
	}

	/**
	 * find conversation based on given id
	 * @param id  id of conversation to find
	 * @return conversation associated with id or null
	 */
	public Conversation getConversationFromId(long id) {
		synchronized(this) {
			if (mConversationsReady) {
				for (Conversation conv : this) {
					if (conv.getId() == id)
						return conv;
				}
			}
			return null;
		}
	}
	
	///
	/// Loading conversations from SMS Content Provider
	///
	
	public void loadAllConversations() {
		// Zero arguments mean no limit, no skipping and no single-id filter.
		loadConversations(0, 0, 0);
	}

	
	/**
	 * A negative count means "to the end". For example, with 10 items: start 4, count 3 gives
	 * items 4-6; count 20 gives 4-9; start 10 gives null. The result is a view of this list and is
	 * not locked.
	 */
	public List<Conversation> getSubList(int count, int start) {
		List<Conversation> subList = null;
		int nTotal = size();
		int nAvailable;
		
		if (count < 0) {
			// If count is negative, return conversations from start to
			// last conversation.
			nAvailable = nTotal - start;
			count = nAvailable;
		}
		
		if (start < nTotal) {
			nAvailable = start + count;
			if (nAvailable > nTotal) {
				subList = subList(start, nTotal);
			} else {
				subList = subList(start, start + count);
			}
		} else {
			subList = null;
		}
		return subList;
	}
	
	public static Conversation loadConversation(Context context, long conversationId)
	{
		// Uses a temporary list. Returns null unless exactly one row loaded.
		ConversationList convlist = new ConversationList(context);
		int count = convlist.loadConversations(1, 0, conversationId);
		return (count == 1) ? convlist.get(0) : null;
	}
	
	/**
	 * Load conversations from SMS provider to list of conversations
	 * @param maxConversations  If maxConversations > 0, limit number of conversations to maxConversations
	 * @return the number of conversations now in the list
	 */
	public int loadConversations(final int maxConversations) {
		return loadConversations(maxConversations, 0, 0);
	}
	
	/**
	 * Load conversation(s) from SMS provider
	 * @param numberOfConversationsNeeded if != 0, load at most this many
	 * 									  conversations
	 * @param currentNumberOfConversations number of leading conversations to skip
	 * @param conversationId if != 0, only load this conversation
	 * @return the number of conversations now in the list
	 */
	private synchronized int loadConversations(final int numberOfConversationsNeeded, final int currentNumberOfConversations, final long conversationId) {
		// The list is locked while loading, and ready is false until the load has finished.
		setReady(false);
		this.clear();
		
		String[] projection = new String[] {
			"_id",
			"date",
			"recipient_ids",
			"snippet",
			"read",
			"type",
			"message_count",
		};
		
		String where = null;
		String sortOrder = null;
		
		if (conversationId != 0)
		{
			where = "_id = " + conversationId;
		}
		else
		{
			// The row limit rides on the sort order string. For example, needed 20 and skipped 40
			// give "date DESC limit 60".
			sortOrder = "date DESC";
			if (numberOfConversationsNeeded != 0)
				sortOrder += " limit " + (numberOfConversationsNeeded + currentNumberOfConversations); // the limit also covers the skipped conversations
		}
		
		final Uri convUri = Uri.parse("content://mms-sms/conversations?simple=true");
		ContentResolver cr = mContext.getContentResolver();
		Cursor cur = cr.query(convUri, projection, where, null, sortOrder);
		// A null cursor returns 0 and leaves the list empty and not ready.
		if (cur == null) {
			return 0;
		}
		
		// first skip the leading conversations
		int numberOfConversationsSkipped = 0;
		if (currentNumberOfConversations > 0)
		{
			while (numberOfConversationsSkipped < currentNumberOfConversations && cur.moveToNext()) // skip first
			{
				numberOfConversationsSkipped++;
			}
		}
		
		while (cur.moveToNext() &&
				(numberOfConversationsNeeded == 0 || this.size() < numberOfConversationsNeeded)) { // stop once numberOfConversationsNeeded have been loaded
			long id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
			long date = cur.getLong(cur.getColumnIndexOrThrow("date"));
			String recipientIds = cur.getString(cur.getColumnIndexOrThrow("recipient_ids"));
			String recipients = SmsUtil.getAddressesFromRecipientIds(recipientIds);
			
			String snippet = cur.getString(cur.getColumnIndexOrThrow("snippet"));
			int read = cur.getInt(cur.getColumnIndexOrThrow("read"));
			int type = cur.getInt(cur.getColumnIndexOrThrow("type"));
			int count = cur.getInt(cur.getColumnIndexOrThrow("message_count"));

            // A pending draft overrides the provider's type for the thread.
            if (DraftCache.getInstance().hasDraft(id)) {
            	type = android.provider.Telephony.Sms.MESSAGE_TYPE_DRAFT;
            }

    		// An empty snippet is replaced by the newest message text, or by the no_content string
    		// when that text is empty. If no message is found, the snippet stays as it was.
    		if (snippet == null || snippet.isEmpty()) {
	            List<TextMessage> messages = SmsUtil.getThreadMessages(id, 1, recipients);
	            if (messages != null && messages.size() > 0) {
	            	TextMessage smsMsg = messages.get(0);
		            if (smsMsg != null) {
		        		if (smsMsg.getText() != null && !smsMsg.getText().isEmpty()) {
		        			snippet = smsMsg.getText();
		        		} else {
		        			snippet = mContext.getString(R.string.no_content);
		        		}
	            	}
	            }
    		}

            // Rows whose snippet is still null are dropped. An empty snippet is kept.
            if (snippet != null) {
            	Conversation newConversation = new Conversation(id, recipients, snippet, date, type, read, count);
            	this.add(newConversation);
            }
		}
		
		cur.close();
		setReady(true);
		
		return this.size();
	}

	public void update(Conversation thread, boolean sortAfterUpdate) {

		synchronized (this) {
			// While the list is not ready the lookup returns null, so the thread is appended.
			Conversation existingConversation = getConversationFromId(thread.getId());
			if (existingConversation != null) {
				// update the conversation with latest data
				existingConversation.set(thread);
				existingConversation.setDirty(thread.isDirty());

			} else {
				this.add(thread);
			}

			if (sortAfterUpdate)
				sort();
		}
	}
	
	public void sort() {
		synchronized(this) {
			Collections.sort(this, ConversationInfo.getComparator());
		}
	}
}
