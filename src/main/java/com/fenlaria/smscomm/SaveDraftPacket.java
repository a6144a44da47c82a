package com.fenlaria.smscomm;

import android.util.Log;

import com.google.gson.JsonSyntaxException;

/**
 * The payload is JSON keyed by the field names mAddress and mText.
 */
public class SaveDraftPacket extends Packet {

	/////////////////////////////////////////////////////////////////////////////
	// Constants
	/////////////////////////////////////////////////////////////////////////////
	
	private static final String TAG = "SaveDraftPacket";
	
	/////////////////////////////////////////////////////////////////////////////
	// Members
	/////////////////////////////////////////////////////////////////////////////
	
	/** Thread address */
	private String mAddress;
	
	/** SMS draft text */
	private String mText;
	
	/////////////////////////////////////////////////////////////////////////////
	// Public Methods
	/////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Constructor used only by class de-serialization mechanism
	 */
	@SuppressWarnings("unused")
	private SaveDraftPacket() {
		// Gson calls this constructor so mCommand is set and mId stays unset.
		super(SmsComm.COMMAND_SAVE_DRAFT);
	}
	
	public SaveDraftPacket(String address, String text) {
		super(SmsComm.COMMAND_SAVE_DRAFT);
		mAddress = address;
		mText = text;
	}
	
	public String getAddress() {
		return mAddress;
	}
	
	public String getText() {
		return mText;
	}
	
	/**
	 * Decode a message's JSON encoded payload into a new SaveDraftPacket object
	 * 
	 * @param messageId Message identification number
	 * @param payload JSON encoded payload
	 * @return Newly allocated SaveDraftPacket object or null in case of GSON failure
	 */
	public static SaveDraftPacket decodeMessage(int messageId, String payload) {
		SaveDraftPacket packet;
		
		try {
			// A null payload returns null.
			packet = gson().fromJson(payload, SaveDraftPacket.class);
			if (packet != null) {
				// An out-of-range id throws InvalidParameterException past the catch.
				packet.setId(messageId);
			}
		}
		catch (JsonSyntaxException e) {
			Log.d(TAG, e.getMessage());
			packet = null;
		}
		
		return packet;
	}

}
