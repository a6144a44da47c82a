package com.fenlaria.smscomm;

import android.util.Log;

import com.google.gson.JsonSyntaxException;

/**
 * The payload is JSON keyed by the field names, so renaming a field changes the wire format.
 */
public class PhoneInfoPacket extends Packet {

	/////////////////////////////////////////////////////////////////////////////
	// Constants
	/////////////////////////////////////////////////////////////////////////////
	
	private static final String TAG = "PhoneInfoPacket";
	
	/////////////////////////////////////////////////////////////////////////////
	// Members
	/////////////////////////////////////////////////////////////////////////////
	
	private int mCompatibilityVersion;
	
	private String mAppVersion;
	
	private String mNumber;
	
	/////////////////////////////////////////////////////////////////////////////
	// Public Methods
	/////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Constructor used only by class de-serialization mechanism
	 */
	@SuppressWarnings("unused")
	private PhoneInfoPacket() {
		// Gson uses this constructor, so mCommand is set and mId stays unset for setId.
		super(SmsComm.COMMAND_PHONE_INFO);
	}
	
	public PhoneInfoPacket(int compatibilityVersion, String appVersion, String myNumber) {
		super(SmsComm.COMMAND_PHONE_INFO);
		mCompatibilityVersion = compatibilityVersion;
		mAppVersion = appVersion;
		// A null number becomes an empty string, because Gson drops null fields by default.
		mNumber = (myNumber == null) ? "" : myNumber;
	}
	
	public int getCompatibilityVersion() {
		return mCompatibilityVersion;
	}
	
	public String getAppVersion() {
		return mAppVersion;
	}
	
	public String getOurNumber() {
		return mNumber;
	}
	
	/**
	 * Decode a message's JSON encoded payload into a new PhoneInfoPacket object
	 * 
	 * @param messageId Message identification number
	 * @param payload JSON encoded payload
	 * @return Newly allocated PhoneInfoPacket object or null in case of GSON failure
	 */
	public static PhoneInfoPacket decodeMessage(int messageId, String payload) {
		PhoneInfoPacket packet;
		
		try {
			packet = gson().fromJson(payload, PhoneInfoPacket.class);
			if (packet != null) {
				// setId throws InvalidParameterException for ids outside 0..16000. Only
				// JsonSyntaxException is caught below.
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
