/*
 * Request for a page of messages from one thread, given by thread id, count and offset, with a
 * JSON decoder that attaches the caller's id.
 */
package com.fenlaria.smscomm;

import android.util.Log;

import com.google.gson.JsonSyntaxException;

public class MessagesRequestPacket extends Packet {
    private static final String TAG = "MessagesRequestPacket";

    private long mThreadId;
    private int mCount;
    private int mOffset;

    /**
     * Gson decodes through this no-argument constructor, which supplies the command type.
     */
    private MessagesRequestPacket() {
        super(SmsComm.COMMAND_GET_MESSAGES);
    }

    /**
     * The values are stored as given; no range check is made on count or offset.
     */
    public MessagesRequestPacket(long threadId, int count, int offset) {
        super(SmsComm.COMMAND_GET_MESSAGES);
        mThreadId = threadId;
        mCount = count;
        mOffset = offset;
    }

    public long getThreadId() { return mThreadId; }

    public int getCount() {
        return mCount;
    }

    public int getOffset() {
        return mOffset;
    }

    /**
     * Thread id, count and offset come from the JSON and the id from the caller; malformed JSON is
     * logged and null is returned.
     */
    public static MessagesRequestPacket decodeMessage(int id, String message) {
        MessagesRequestPacket request;
        try {
            request = gson().fromJson(message, MessagesRequestPacket.class);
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
