/*
 * Holds one text message as a TextMessage plus two extra flags: whether it came from MMS, which is
 * fixed at construction, and a dirty flag that starts true and can be toggled.
 */
package com.fenlaria.smsserver;

import com.fenlaria.smscomm.TextMessage;

public class RecentMessage extends TextMessage {
	
	private boolean mDirty = true;
	private final boolean mIsMms;
	
	public RecentMessage(int id, long threadId, String address, 
			String name, String body, long date, int type, int isRead,
			int isSeen, int hasAttachment, boolean isMms) {
		
		super(id, threadId, address, name, body, date, type, isRead, isSeen, hasAttachment, null, false);
		mIsMms = isMms;
	}
	
	public boolean isDirty() {
		return mDirty;
	}
	
	public void setDirty(boolean dirty) {
		mDirty = dirty;
	}
	
	public boolean isMms() {
		return mIsMms;
	}
}
