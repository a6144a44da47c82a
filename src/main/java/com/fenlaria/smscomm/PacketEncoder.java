package com.fenlaria.smscomm;

/**
 * Implemented by Packet. Its result becomes the framed payload.
 */
public interface PacketEncoder {
	
	/////////////////////////////////////////////////////////////////////////////
	// Public Methods
	/////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Get a string representation of a packet's payload
	 * 
	 * @return Payload string
	 */
	String encodeMessage();
}
