/*
 * Collects unseen message entries, each a thread id, sender and text, in an ArrayList that
 * UnseenMessagesPacket carries as its payload. The list reports its distinct threads and senders
 * and compares itself with another list entry by entry.
 */
package com.fenlaria.smscomm;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class UnseenMessageList extends ArrayList<UnseenMessageList.Message> {

	private static final long serialVersionUID = 4468772420057551855L;

	public static class Message {
		
		private Long mThreadId;
		
		private String mSender;
		
		private String mText;
		
		public Message() {
		}
		
		public Message(Long threadId, String sender, String text) {
			mThreadId = threadId;
			mSender = sender;
			mText = text;
		}
		
		public Long getThreadId() {
			return mThreadId;
		}
		
		public String getSender() {
			return mSender;
		}
		
		public String getText() {
			return mText;
		}
		
		public boolean isEqual(Message message){
			return (mThreadId == null ? message.mThreadId == null : mThreadId.equals(message.mThreadId)) && 
					TextUtils.equals(mSender, message.mSender) &&
					TextUtils.equals(mText, message.mText);
		}
		
	}
	
	/**
	 * Rebuilds the distinct-thread list on every call, so each call walks the whole list.
	 */
	public int getThreadCount() {
		return getThreads().size();
	}
	
	/**
	 * Keeps the first occurrence of each thread id in list order; contains uses equals, so Long
	 * ids match by value and all null ids count as one entry.
	 */
	public List<Long> getThreads() {
		List<Long> threads = new ArrayList<Long>();
		
		for (Message message : this) {
			if (!threads.contains(message.getThreadId())) {
				threads.add(message.getThreadId());
			}
		}
		
		return threads;
	}
	
	public List<String> getSenders() {
		List<String> senders = new ArrayList<String>();
		
		for (Message message : this) {
			if (!senders.contains(message.getSender())) {
				senders.add(message.getSender());
			}
		}
		
		return senders;
	}
	
	/**
	 * Lists match only with equal size and equal entries at each index, so the same entries in
	 * another order give false.
	 */
	public boolean isEqual(UnseenMessageList list){
		boolean result = false;
		if (list == this) result = true;
		else {
			int size = size();
			if ( size == list.size()) {
				result = true;
				for (int item = 0; item < size; item++) {
					Message msgItem = get(item);
					if (!msgItem.isEqual(list.get(item))) {
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}
}
