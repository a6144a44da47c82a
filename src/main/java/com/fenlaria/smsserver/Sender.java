/*
 * Sends a text body to an address by looking up its conversation, deleting that conversation's
 * draft, and sending through a WorkingMessage; nothing is sent when no conversation is found.
 */
package com.fenlaria.smsserver;

import android.content.Context;

import com.fenlaria.mms.data.Conversation;
import com.fenlaria.mms.data.WorkingMessage;

public class Sender {
	
	public static void sendMessage(Context context, String address, String body) {
		WorkingMessage message = new WorkingMessage(context);
		Conversation threadInfo  = SmsUtil.getConversationFromAddress(address);

		if (threadInfo != null) {
			SmsUtil.forceDeleteDraft(threadInfo, true);
			message.setConversation(threadInfo);
			message.setText(body);
			message.send(message.getWorkingRecipients());
		}
	}
}
