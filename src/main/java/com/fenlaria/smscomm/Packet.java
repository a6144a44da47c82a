package com.fenlaria.smscomm;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.InvalidParameterException;

/**
 * Base class for all packets. On the wire a packet is a 6-byte header followed by a JSON payload.
 * The header holds HEADER_ID, the command, the id as 2 big-endian bytes and the payload length as
 * 2 big-endian bytes. mCommand and mId are transient, so they travel only in the header and never
 * in the JSON.
 */
public abstract class Packet implements PacketEncoder {
	
	/////////////////////////////////////////////////////////////////////////////
	// Constants
	/////////////////////////////////////////////////////////////////////////////

	private static final byte HEADER_ID = -2;
	
	/**
	 * One marker byte, one command byte, two id bytes and two length bytes.
	 */
	private static final int HEADER_SIZE = 6;
	
	/**
	 * Ids stay at or below 16000. That keeps the high id byte below 0x80, so the signed shift in
	 * decodeMessage still rebuilds the right value.
	 */
	protected static final int UNIQUE_ID_MAX_VAL = 16000;
	
	/**
	 * 31744 bytes. Its high length byte is 0x7C, below 0x80, so decodeMessage's signed
	 * reconstruction of the length stays positive.
	 */
	protected static final int MAX_PAYLOAD_SIZE = 31 * 1024;
	
	protected static final int MAX_MESSAGE_SIZE = MAX_PAYLOAD_SIZE + HEADER_SIZE;
	
	protected static final int MAX_BYTEARRAY_SIZE = 22317;
	
	/**
	 * Marks an id as unassigned. getNextUniqueId never returns it, and setId only accepts a new id
	 * while the current one equals it.
	 */
	protected static final int ID_NOT_SET = 0;

	/////////////////////////////////////////////////////////////////////////////
	// Members
	/////////////////////////////////////////////////////////////////////////////
	
	/** Predefined value of command */
	protected transient int mCommand;

	/**
	 * Shared by every packet. It cycles through 1..UNIQUE_ID_MAX_VAL.
	 */
	private static int sNextUniqueMsgId = 1;
	
	/** Unique message id. */
	private transient int mId;

	/////////////////////////////////////////////////////////////////////////////
	// Public Methods
	/////////////////////////////////////////////////////////////////////////////
	
	public Packet(int command, int id) {
		mCommand = command;
		mId = id;
	}
	
	/**
	 * The id stays unset so that getEncodedMessage assigns the next unique id when the packet is
	 * sent.
	 */
	public Packet(int command) {
		mCommand = command;
		mId = ID_NOT_SET;
	}

	public int getCommand() {
		return mCommand;
	}
	
	public int getId() {
		return mId;
	}
	
	/**
	 * Accepts 0..16000, and only while no id has been set yet. Setting 0 leaves the packet
	 * unassigned.
	 */
	protected void setId(int id) throws InvalidParameterException {
		if ((id < 0) || (id > UNIQUE_ID_MAX_VAL) || (mId != ID_NOT_SET)) {
			throw new InvalidParameterException();
		}
		mId = id;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Public Static Methods
	/////////////////////////////////////////////////////////////////////////////
	
	public static Gson gson() {
		// byte[] fields are written as Base64 strings instead of JSON number arrays. Base64 makes
		// 3 bytes into 4 characters.
		return new GsonBuilder().
				registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter()).
				create();
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// PacketEncoder Interface Methods
	/////////////////////////////////////////////////////////////////////////////

	@Override
	public String encodeMessage() {
		// Transient command and id are excluded from the JSON.
		return gson().toJson(this);
	}

	/**
	 * Decode a buffer to a new Packet object
	 * 
	 * @param buffer Buffer of bytes
	 * @return Newly allocated Packet object if buffer contains a valid message
	 * or null otherwise
	 */
	public static Packet decodeMessage(byte[] buffer) {
		
		// Stays null on a buffer shorter than the header, a length mismatch, a wrong header id, an
		// unknown command or a payload that fails to decode.
		Packet message = null;
		
		int bufferLength = buffer.length;
		
		if (bufferLength >= HEADER_SIZE) {
			
			/* parse message header */
			byte headerId = buffer[0];
			byte command = buffer[1];
			// Example: bytes 0x01 0x2C give 256 + 44 = 300.
			int id = ((buffer[2] << 8) | (buffer[3] & 0xff));
			int headerPayloadLength = ((buffer[4] << 8) | (buffer[5] & 0xff));

			/* check that buffer length matches payload length */
			if (headerPayloadLength == (bufferLength - HEADER_SIZE)) {
				
				/* get message json payload */
				String payLoad = null;
				// An empty payload leaves payLoad null. Gson returns null for a null string, so
				// payload-carrying commands decode to null.
				if (headerPayloadLength > 0) {
					// Uses the default charset, matching getBytes() in getEncodedMessage.
					payLoad = new String(buffer, HEADER_SIZE, headerPayloadLength);
				}
				
				if (headerId == HEADER_ID) {
					switch (command) {
					case SmsComm.COMMAND_NEW_MESSAGE:
					case SmsComm.COMMAND_MESSAGE:
						message = TextPacket.decodeMessage(command, id, payLoad);
						break;
					case SmsComm.COMMAND_GET_CONTACTS:
						// Payload-less commands take only the header; their id is set after the switch.
						message = new CommandPacket(command);
						break;
					case SmsComm.COMMAND_CONTACT:
						message = ContactPacket.decodeMessage(id, payLoad);
						break;
					case SmsComm.COMMAND_ACK:
						message = AckPacket.decodeMessage(id, payLoad);
						break;
					case SmsComm.COMMAND_CONTACTS_COMPLETE:
						message = new CommandPacket(command);
						break;
					case SmsComm.COMMAND_GET_CONVERSATIONS:
						message = ConversationsRequestPacket.decodeMessage(id, payLoad);
						break;
					case SmsComm.COMMAND_CONVERSATION:
						message = ConversationPacket.decodeMessage(id, payLoad);
						break;
					case SmsComm.COMMAND_CONVERSATIONS_COMPLETE:
						message = new CommandPacket(command);
						break;
					case SmsComm.COMMAND_GET_MESSAGES:
						message = MessagesRequestPacket.decodeMessage(id, payLoad);
						break;
					case SmsComm.COMMAND_MESSAGES_BEGIN:
						message = new CommandPacket(command);
						break;
					case SmsComm.COMMAND_MESSAGES_COMPLETE:
						message = new CommandPacket(command);
						break;
					case SmsComm.COMMAND_CONVERSATION_READ:
						message = ConversationReadPacket.decodeMessage(id, payLoad);
						break;
					case SmsComm.COMMAND_DELETE_MESSAGE:
						message = DeleteMessagePacket.decodeMessage(id, payLoad);
						break;
					case SmsComm.COMMAND_SAVE_DRAFT:
						message = SaveDraftPacket.decodeMessage(id, payLoad);
						break;
					case SmsComm.COMMAND_DELETE_DRAFT:
						message = DeleteDraftPacket.decodeMessage(id, payLoad);
						break;
					case SmsComm.COMMAND_DELETE_CONVERSATION:
						message = ConversationDeletePacket.decodeMessage(id, payLoad);
						break;
					case SmsComm.COMMAND_PHONE_STATUS:
						message = PhoneStatusPacket.decodeMessage(id, payLoad);
						break;
					case SmsComm.COMMAND_PHONE_INFO:
						message = PhoneInfoPacket.decodeMessage(id, payLoad);
						break;
					case SmsComm.COMMAND_ATTACHMENT:
						message = AttachmentPacket.decodeMessage(id, payLoad);
						break;
					case SmsComm.COMMAND_UNSEEN_MESSAGES:
						message = UnseenMessagesPacket.decodeMessage(id, payLoad);
						break;
					case SmsComm.COMMAND_CLEAR_UNSEEN_MESSAGES:
						message = new CommandPacket(command);
						break;
					default:
						break;
					}
					// The ack for a payload-less command names its id too.
					if (message instanceof CommandPacket)
						message.setId(id);
				}
			}
		}

		return message;
	}
	
	/**
	 * Check whether or not command is supported
	 * 
	 * @param command Packet command.
	 * @return True if command is supported, false otherwise.
	 */
	public static boolean isValidCommand(int command) {
		// Must list exactly the commands handled by the switch in decodeMessage, because
		// readMessageFromStream uses it to resynchronise on a frame start.
		boolean valid;
		
		switch (command) {
		case SmsComm.COMMAND_NEW_MESSAGE:
		case SmsComm.COMMAND_MESSAGE:
		case SmsComm.COMMAND_GET_CONTACTS:
		case SmsComm.COMMAND_CONTACT:
		case SmsComm.COMMAND_ACK:
		case SmsComm.COMMAND_CONTACTS_COMPLETE:
		case SmsComm.COMMAND_GET_CONVERSATIONS:
		case SmsComm.COMMAND_CONVERSATION:
		case SmsComm.COMMAND_CONVERSATIONS_COMPLETE:
		case SmsComm.COMMAND_GET_MESSAGES:
		case SmsComm.COMMAND_MESSAGES_BEGIN:
		case SmsComm.COMMAND_MESSAGES_COMPLETE:
		case SmsComm.COMMAND_CONVERSATION_READ:
		case SmsComm.COMMAND_DELETE_MESSAGE:
		case SmsComm.COMMAND_SAVE_DRAFT:
		case SmsComm.COMMAND_DELETE_DRAFT:
		case SmsComm.COMMAND_DELETE_CONVERSATION:
		case SmsComm.COMMAND_PHONE_STATUS:
		case SmsComm.COMMAND_PHONE_INFO:
		case SmsComm.COMMAND_ATTACHMENT:
		case SmsComm.COMMAND_UNSEEN_MESSAGES:
		case SmsComm.COMMAND_CLEAR_UNSEEN_MESSAGES:
			valid = true;
			break;
		default:
			valid = false;
			break;
		}
		
		return valid;
	}
	
	/**
	 * Blocks until one packet decodes. Bytes before a HEADER_ID followed by a valid command are
	 * discarded. Locking the stream keeps concurrent readers from splitting a frame. The end of the
	 * stream throws EOFException.
	 */
	public static Packet readMessageFromStream(InputStream stream) throws IOException {

		synchronized (stream) {
			
			Packet message = null;
			
			byte[] headerBuffer = new byte[HEADER_SIZE];

			do {
				int first = stream.read();
				// The end of the stream ends the scan. A -1 later in a header fails the checks
				// below, so the scan comes back here, or reaches the payload read, which throws too.
				if (first == -1) {
					throw new EOFException();
				}
				headerBuffer[0] = (byte)first;
				if (headerBuffer[0] == HEADER_ID) {
					headerBuffer[1] = (byte)stream.read();
					if (Packet.isValidCommand(headerBuffer[1])) {
						headerBuffer[2] = (byte)stream.read();
						headerBuffer[3] = (byte)stream.read();
						headerBuffer[4] = (byte)stream.read();
						headerBuffer[5] = (byte)stream.read();
						int headerPayloadLength = 
								((((int)headerBuffer[4]) & 0xff) << 8) +
								(((int)headerBuffer[5]) & 0xff);
						// An oversized length drops this header, and scanning resumes at the next
						// unread byte.
						if ((headerPayloadLength >= 0) && (headerPayloadLength <= MAX_PAYLOAD_SIZE)) {
							int bufferLength = HEADER_SIZE + headerPayloadLength;
							byte[] messageBuffer = new byte[bufferLength];
							System.arraycopy(headerBuffer, 0, messageBuffer, 0, HEADER_SIZE);
							int pos = 0;
							// read may return fewer bytes than asked for, so it repeats until the
							// whole payload is in.
							do {
								int bytes = stream.read(messageBuffer, HEADER_SIZE + pos, headerPayloadLength - pos);
								if (bytes == -1) {
									throw new EOFException();
								}
								pos += bytes;
							}
							while (pos < headerPayloadLength);
							// A null result restarts the scan after this frame.
							message = decodeMessage(messageBuffer);
						}
					}
				}
			} while (message == null);
			
			return message;
		}
	}
	
	
	/**
	 * Get a buffer containing an encoded form of a packet.
	 * @param message Packet to encode
	 * 
	 * @return Newly allocated buffer of bytes
	 */
	public static byte[] getEncodedMessage(Packet message) {

		/* get message command and id */
		int command = message.getCommand();
		int id = message.getId();
		
		/* assign an id if id is not set */
		if (id == ID_NOT_SET) {
			// This mutates the message, so encoding it again reuses the same id.
			id = getNextUniqueId();
			message.setId(id);
		}
		
		/* get message payload */
		String payload = message.encodeMessage();

		/* create buffer with size for header and payload */
		byte[] buffer;
		int payloadLength = 0;
		if (payload != null) {
			// The limit applies to encoded bytes, not characters.
			byte[] payloadBytes = payload.getBytes();
			payloadLength = payloadBytes.length;
			if (payloadLength > MAX_PAYLOAD_SIZE) {
				// Thrown after the id is already assigned.
				throw new RuntimeException("packet payload out of range");
			}
			buffer = new byte[HEADER_SIZE + payloadLength];
			System.arraycopy(payloadBytes, 0, buffer, HEADER_SIZE, payloadLength);
		}
		else {
			buffer = new byte[HEADER_SIZE];
		}

		/* initialize message header */
		buffer[0] = HEADER_ID;
		buffer[1] = (byte)command;
		buffer[2] = (byte)(id >> 8);
		buffer[3] = (byte)(id & 0xff);
		// Example: 31744 is written as 0x7C 0x00.
		buffer[4] = (byte)(payloadLength >> 8);
		buffer[5] = (byte)(payloadLength & 0xff);

		return buffer;
	}

	/**
	 * Returns 1..16000 and then wraps to 1, so it never returns ID_NOT_SET.
	 */
	private static int getNextUniqueId() {
		int uniqueId = sNextUniqueMsgId;
		sNextUniqueMsgId++;
		if (sNextUniqueMsgId > UNIQUE_ID_MAX_VAL)
			sNextUniqueMsgId = 1;
		return uniqueId;
	}
	
	static class ByteArrayToBase64TypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {

		@Override
		public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			return Base64.decode(json.getAsString(), Base64.DEFAULT);
		}

		@Override
		public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
			return new JsonPrimitive(Base64.encodeToString(src, Base64.DEFAULT));
		}
	}
}
