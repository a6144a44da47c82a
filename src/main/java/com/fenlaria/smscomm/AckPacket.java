/*
 * Acknowledgement packet that reports success or failure for the packet whose id it carries, and
 * decodes such a packet from JSON.
 */
package com.fenlaria.smscomm;

import android.util.Log;

import com.google.gson.JsonSyntaxException;

public class AckPacket extends Packet {
    private static final String TAG = "AckPacket";

    private boolean mSuccess;

    /**
     * Gson uses a no-argument constructor when a class has one, so decoded acks get their command
     * type through this one.
     */
    private AckPacket() {
        super(SmsComm.COMMAND_ACK);
    }

    public AckPacket(int id, boolean success) {
        super(SmsComm.COMMAND_ACK, id);
        mSuccess = success;
    }

    public boolean success() {
        return mSuccess;
    }

    /**
     * The id comes from the caller, not from the JSON. Malformed JSON is logged and yields null.
     */
    public static AckPacket decodeMessage(int id, String message) {
        AckPacket ack;
        try {
            ack = gson().fromJson(message, AckPacket.class);
            if (ack != null)
                ack.setId(id);
        }
        catch (JsonSyntaxException e) {
            Log.d(TAG, e.getMessage());
            ack = null;
        }
        return ack;
    }
}
