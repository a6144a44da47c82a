package com.fenlaria.smscomm;

import android.util.Log;

import com.google.gson.JsonSyntaxException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used for both COMMAND_NEW_MESSAGE and COMMAND_MESSAGE. The payload is one JSON object holding
 * mTextMessage.
 */
public class TextPacket extends Packet {

	/////////////////////////////////////////////////////////////////////////////
	// Constants
	/////////////////////////////////////////////////////////////////////////////

	private static final String TAG = "TextPacket";
	
	/////////////////////////////////////////////////////////////////////////////
	// Members
	/////////////////////////////////////////////////////////////////////////////

	/** SMS message fields */
	private final TextMessage mTextMessage;

	private static class EmailAddressValidator {
		private static final String EMAIL_PATTERN = 
				"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

		private final Pattern mPattern;
		
		private Matcher mMatcher;
		
		public EmailAddressValidator() {
			mPattern = Pattern.compile(EMAIL_PATTERN);
		}
		
		public int getAddressLength(String text) {
			int length = -1;
			int indexFirstSpace = text.indexOf(' ');
			if (indexFirstSpace != -1 ) {
				// The region limits matching to the prefix, and matches() requires the whole
				// prefix to match.
				mMatcher = mPattern.matcher(text);
				mMatcher.region(0, indexFirstSpace);
				if (mMatcher.matches()) {
					length = indexFirstSpace;
				}
			}
			return length;
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Public Methods
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor used to encode object to JSON format.
	 * 
	 * @param command Message command
	 * @param textMessage SMS message object.
	 */
	public TextPacket(int command, TextMessage textMessage) {
		super(command);
		mTextMessage = textMessage;
	}

	/**
	 * Get text message object.
	 */
	public TextMessage getTextMessage() {
		return mTextMessage;
	}
	
	public static boolean isEmail(String address) {
		return ((address != null) && address.contains("@"));
	}
	
	private static boolean isEmailGateway(String address) {
		// Messages on these thread addresses have a leading email address stripped from their
		// text.
		return address.equals("6245") || address.equals("500") || address.equals("121");
	}
	
	/**
	 * Decode a message's JSON encoded payload into a new TextPacket object
	 * 
	 * @param command Message command
	 * @param messageId Message identification number
	 * @param payload JSON encoded payload
	 * @return Newly allocated TextPacket object or null if the payload holds no text message
	 * or in case of GSON failure
	 */
	public static TextPacket decodeMessage(int command, int messageId, String payload){
		TextPacket packet = null;
		try {
			// TextPacket has no no-argument constructor, so Gson builds it without running one.
			// mCommand and mId start at 0, which is why both are assigned below.
			packet = gson().fromJson(payload, TextPacket.class);
			if (packet == null) {
				return null;
			}
			packet.mCommand = command;
			packet.setId(messageId);
			
			// Try to solve email gateway.
			TextMessage message = packet.getTextMessage();
			if (message != null) {
				if (message.getThreadAddress() != null && message.getText() != null && isEmailGateway(message.getThreadAddress())) {
					EmailAddressValidator emailValidator = new EmailAddressValidator();
					String text = message.getText();
					int emailLength = emailValidator.getAddressLength(text);
					if (emailLength > 0) {
						message.setText(text.substring(emailLength + 1));
					}
				}
			}
			else {
				// A payload without a text message is treated as undecodable.
				packet = null;
			}
		}
		catch (JsonSyntaxException e){
			Log.d(TAG, e.getMessage());
			packet = null;
		}

		return packet;
	}
}
