package com.fenlaria.smscomm;

import android.util.Log;

import com.google.gson.JsonSyntaxException;

/**
 * The payload is JSON keyed by the field names, so renaming a field changes the wire format.
 */
public class PhoneStatusPacket extends Packet {
	
	/////////////////////////////////////////////////////////////////////////////
	// Constants
	/////////////////////////////////////////////////////////////////////////////
	
	private static final String TAG = "PhoneStatusPacket";
	
	/////////////////////////////////////////////////////////////////////////////
	// Members
	/////////////////////////////////////////////////////////////////////////////
	
	private int mBatteryLevel;
	
	private int mChargeStatus;
	
	private boolean mIsDefaultSmsApp;
	
	/////////////////////////////////////////////////////////////////////////////
	// Public Methods
	/////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Constructor used only by class de-serialization mechanism
	 */
	@SuppressWarnings("unused")
	private PhoneStatusPacket() {
		// Gson calls this constructor, which sets mCommand and leaves mId unset so decodeMessage
		// can call setId.
		super(SmsComm.COMMAND_PHONE_STATUS);
	}
	
	public PhoneStatusPacket(int batteryLevel, int chargeStatus, boolean isDefaultSmsApp) { 
		super(SmsComm.COMMAND_PHONE_STATUS);
		mBatteryLevel = batteryLevel;
		mChargeStatus = chargeStatus;
		mIsDefaultSmsApp = isDefaultSmsApp;
	}
	
	public int getBatteryLevel() {
		return mBatteryLevel;
	}
	
	public int getChargeStatus() {
		return mChargeStatus;
	}
	
	public boolean isDefaultSmsApp() {
		return mIsDefaultSmsApp;
	}
	
	/////////////////////////////////////////////////////////////////////////////
    // Public Static Methods
    /////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Decode a message's JSON encoded payload into a new PhoneStatusPacket object
	 * 
	 * @param messageId Message identification number
	 * @param payload JSON encoded payload
	 * @return Newly allocated PhoneStatusPacket object or null in case of GSON failure
	 */
	public static PhoneStatusPacket decodeMessage(int messageId, String payload) {
		PhoneStatusPacket packet;
		
		try {
			// An empty payload arrives as null, and Gson then returns null.
			packet = gson().fromJson(payload, PhoneStatusPacket.class);
			if (packet != null) {
				// Ids outside 0..16000 throw InvalidParameterException, which is not caught here.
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
