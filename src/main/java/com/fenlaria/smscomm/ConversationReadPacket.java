/*
 * Packet that names a conversation by thread id to be marked read, and decodes itself from JSON
 * with an id given by the caller.
 */
package com.fenlaria.smscomm;

import android.util.Log;

import com.google.gson.JsonSyntaxException;

public class ConversationReadPacket extends Packet {
    private static final String TAG = "ConversationReadPacket";

    private long mThreadId;

    /**
     * Gson uses this no-argument constructor for decoding, so the command type is set.
     */
    private ConversationReadPacket() {
        super(SmsComm.COMMAND_CONVERSATION_READ);
    }

    public ConversationReadPacket(long threadId) {
        super(SmsComm.COMMAND_CONVERSATION_READ);
        mThreadId = threadId;
    }

    public long getThreadId() {
        return mThreadId;
    }

    /**
     * Malformed JSON is logged and yields null; otherwise the caller's id is set.
     */
    public static ConversationReadPacket decodeMessage(int id, String message) {
        ConversationReadPacket convRead;
        try {
            convRead = gson().fromJson(message, ConversationReadPacket.class);
            if (convRead != null)
                convRead.setId(id);
        }
        catch (JsonSyntaxException e) {
            Log.d(TAG, e.getMessage());
            convRead = null;
        }
        return convRead;
    }
}
