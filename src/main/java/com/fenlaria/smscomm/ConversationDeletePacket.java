/*
 * Request to delete the conversation with a given thread id, with a JSON decoder that attaches the
 * caller's id.
 */
package com.fenlaria.smscomm;

import android.util.Log;

import com.google.gson.JsonSyntaxException;

public class ConversationDeletePacket extends Packet {
    private static final String TAG = "ConvDeletePacket";

    private long mThreadId;

    /**
     * Gson decodes through this no-argument constructor, which supplies the command type.
     */
    private ConversationDeletePacket() {
        super(SmsComm.COMMAND_DELETE_CONVERSATION);
    }

    public ConversationDeletePacket(long threadId) {
        super(SmsComm.COMMAND_DELETE_CONVERSATION);
        mThreadId = threadId;
    }

    public long getThreadId() {
        return mThreadId;
    }

    /**
     * Returns null after logging when the JSON is malformed; otherwise the id comes from the
     * caller.
     */
    public static ConversationDeletePacket decodeMessage(int id, String message) {
        ConversationDeletePacket convDelete;
        try {
            convDelete = gson().fromJson(message, ConversationDeletePacket.class);
            if (convDelete != null)
                convDelete.setId(id);
        }
        catch (JsonSyntaxException e) {
            Log.d(TAG, e.getMessage());
            convDelete = null;
        }
        return convDelete;
    }
}
