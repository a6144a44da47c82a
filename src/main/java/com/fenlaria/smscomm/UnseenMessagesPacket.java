package com.fenlaria.smscomm;

import android.util.Log;

import com.google.gson.JsonSyntaxException;

/**
 * The payload is JSON holding mMessageList as an array.
 */
public class UnseenMessagesPacket extends Packet {
	
	private static final String TAG = "UnseenMessagesPacket";
	
	private UnseenMessageList mMessageList;
	
	/**
	 * Gson calls this constructor so mCommand is set and mId stays unset.
	 */
	@SuppressWarnings("unused")
	private UnseenMessagesPacket() {
		super(SmsComm.COMMAND_UNSEEN_MESSAGES);
	}
	
	public UnseenMessagesPacket(UnseenMessageList messageList) {
		super(SmsComm.COMMAND_UNSEEN_MESSAGES);
		mMessageList = messageList;
	}
	
	/**
	 * Decode a message's JSON encoded payload into a new UnseenMessagesPacket object
	 * 
	 * @param messageId Message identification number
	 * @param payload JSON encoded payload
	 * @return Newly allocated UnseenMessagesPacket object or null in case of GSON failure
	 */
	public static UnseenMessagesPacket decodeMessage(int messageId, String payload) {
		UnseenMessagesPacket packet;
		
		try {
			packet = gson().fromJson(payload, UnseenMessagesPacket.class);
			if (packet != null) {
				// An id outside 0..16000 throws InvalidParameterException, which is not caught
				// below.
				packet.setId(messageId);
			}
		}
		catch (JsonSyntaxException e) {
			Log.d(TAG, e.getMessage());
			packet = null;
		}
		
		return packet;
	}
	
	public UnseenMessageList getMessageList() {
		return mMessageList;
	}
}
