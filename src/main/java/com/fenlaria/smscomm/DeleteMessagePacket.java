/*
 * Request to delete one message, named by its thread id and message id, with a JSON decoder that
 * takes the packet id from the caller.
 */
package com.fenlaria.smscomm;

import android.util.Log;

import com.google.gson.JsonSyntaxException;

public class DeleteMessagePacket extends Packet {
    private static final String TAG = "DeleteMessagePacket";

    private long mThreadId;
    private int mMessageId;

    /**
     * Used by Gson, which prefers a no-argument constructor, so decoded requests get their command
     * type.
     */
    private DeleteMessagePacket() {
        super(SmsComm.COMMAND_DELETE_MESSAGE);
    }

    public DeleteMessagePacket(long threadId, int messageId) {
        super(SmsComm.COMMAND_DELETE_MESSAGE);
        mThreadId = threadId;
        mMessageId = messageId;
    }

    public long getThreadId() {
        return mThreadId;
    }

    public int getMessageId() {
        return mMessageId;
    }

    /**
     * Both ids come from the JSON and the packet id from the caller; malformed JSON is logged and
     * gives null.
     */
    public static DeleteMessagePacket decodeMessage(int id, String message) {
        DeleteMessagePacket deleteMessage;
        try {
            deleteMessage = gson().fromJson(message, DeleteMessagePacket.class);
            if (deleteMessage != null)
                deleteMessage.setId(id);
        }
        catch (JsonSyntaxException e) {
            Log.d(TAG, e.getMessage());
            deleteMessage = null;
        }
        return deleteMessage;
    }
}
