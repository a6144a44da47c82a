package com.fenlaria.smscomm;

import java.util.UUID;

/**
 * Constants shared by both ends of the link. Each command is written into one signed header byte,
 * so values must stay within 0..127. Value 15 has no command here. A new command must be added
 * both to the switch in Packet.decodeMessage and to Packet.isValidCommand. Otherwise
 * readMessageFromStream skips its frames or decodes them to null.
 */
public class SmsComm {

	/////////////////////////////////////////////////////////////////////////////
	// Constants
	/////////////////////////////////////////////////////////////////////////////

	public static final int COMPATIBILITY_VERSION = 2;

	/** Defines the UUID of the socket service.*/
	public static final UUID SOCKET_UUID = 
			UUID.fromString("5A171110-FEED-C001-BEEF-DECAFC0FFEE5");

	/** Command to notify contact that a text message was received. */
	public static final int COMMAND_NEW_MESSAGE = 2;

	/** Command to send text message to contact on behalf of user. */
	public static final int COMMAND_MESSAGE = 3;

	/** Command to request contact list from contact */
	public static final int COMMAND_GET_CONTACTS = 4;

	/** Command to send contact to remote device */
	public static final int COMMAND_CONTACT = 5;

	/** Command to acknowledge reception of message */
	public static final int COMMAND_ACK = 6;

	/** Command to signal end of list of contacts to send to remote device */
	public static final int COMMAND_CONTACTS_COMPLETE = 7;

	/** Command to request conversation list */
	public static final int COMMAND_GET_CONVERSATIONS = 8;

	/** Command to send conversation to remote device */
	public static final int COMMAND_CONVERSATION = 9;

	/** Command to signal end of conversation list */
	public static final int COMMAND_CONVERSATIONS_COMPLETE = 10;

	/** Command to request text message list for a given conversation */
	public static final int COMMAND_GET_MESSAGES = 11;

	/** Command to signal notification about the beginning of the text message list */
	public static final int COMMAND_MESSAGES_BEGIN = 12;

	/** Command to signal end of text message list for a given conversation */
	public static final int COMMAND_MESSAGES_COMPLETE = 13;

	/** Command to signal that all the text messages in a conversation were read */
	public static final int COMMAND_CONVERSATION_READ = 14;

	/** Command to delete a text message */
	public static final int COMMAND_DELETE_MESSAGE = 16;

	/** Command to save SMS draft */
	public static final int COMMAND_SAVE_DRAFT = 17;
	
	/** Command to delete SMS draft */
	public static final int COMMAND_DELETE_DRAFT = 18;

	/** Command to delete a conversation */
	public static final int COMMAND_DELETE_CONVERSATION = 19;
	
	/** Command to send phone status information */
	public static final int COMMAND_PHONE_STATUS = 20;
	
	/** Command to send phone compatibility version */
	public static final int COMMAND_PHONE_INFO = 21;
	
	/** Command to send an attachment or thumbnail associated with a specific text message. */
	public static final int COMMAND_ATTACHMENT = 22;
	
	/** Command to send a list of unseen messages. */
	public static final int COMMAND_UNSEEN_MESSAGES = 23;
	
	/** Command to inform that a list of unseen messages has been received */
	public static final int COMMAND_CLEAR_UNSEEN_MESSAGES = 24;

}
