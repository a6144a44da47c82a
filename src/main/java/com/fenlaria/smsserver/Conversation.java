/*
 * A ConversationInfo with a dirty flag, which is true from construction until setDirty(false) is
 * called.
 */
package com.fenlaria.smsserver;

import com.fenlaria.smscomm.ConversationInfo;

public class Conversation extends ConversationInfo {

	private boolean mDirty = true;
	
	public Conversation(long id, String number, String text,
					long time, int type, int read, int messageCount) {
		super(id, number, text, time, type, read, messageCount);
	}

	public boolean isDirty() {
		return mDirty;
	}

	public void setDirty(boolean dirty) {
		this.mDirty = dirty;
	}
}
