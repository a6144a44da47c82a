/*
 * Request for a page of conversations given by a count and an offset, with a JSON decoder that
 * takes the id from the caller.
 */
package com.fenlaria.smscomm;

import android.util.Log;

import com.google.gson.JsonSyntaxException;

public class ConversationsRequestPacket extends Packet {
    private static final String TAG = "ConvRequestPacket";

    private int mCount;
    private int mOffset;

    /**
     * Gson decodes through this no-argument constructor so the command type is filled in.
     */
    private ConversationsRequestPacket() {
        super(SmsComm.COMMAND_GET_CONVERSATIONS);
    }

    /**
     * count and offset are stored as given, with no range check.
     */
    public ConversationsRequestPacket(int count, int offset) {
        super(SmsComm.COMMAND_GET_CONVERSATIONS);
        mCount = count;
        mOffset = offset;
    }

    public int getCount() {
        return mCount;
    }

    public int getOffset() {
        return mOffset;
    }

    /**
     * Malformed JSON is logged and gives null; a decoded request gets the caller's id.
     */
    public static ConversationsRequestPacket decodeMessage(int id, String message) {
        ConversationsRequestPacket request;
        try {
            request = gson().fromJson(message, ConversationsRequestPacket.class);
            if (request != null)
                request.setId(id);
        }
        catch (JsonSyntaxException e) {
            Log.d(TAG, e.getMessage());
            request = null;
        }
        return request;
    }
}
