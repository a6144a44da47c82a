/*
 * Request to delete the draft of the conversation with a given thread id, with a JSON decoder that
 * applies the caller's id.
 */
package com.fenlaria.smscomm;

import android.util.Log;

import com.google.gson.JsonSyntaxException;

public class DeleteDraftPacket extends Packet {
    private static final String TAG = "DeleteDraftPacket";

    private long mThreadId;

    /**
     * Gson's decoding goes through this no-argument constructor, which sets the command type.
     */
    private DeleteDraftPacket() {
        super(SmsComm.COMMAND_DELETE_DRAFT);
    }

    public DeleteDraftPacket(long threadId) {
        super(SmsComm.COMMAND_DELETE_DRAFT);
        mThreadId = threadId;
    }

    public long getThreadId() {
        return mThreadId;
    }

    /**
     * Returns null after logging on malformed JSON; otherwise sets the id passed in.
     */
    public static DeleteDraftPacket decodeMessage(int id, String message) {
        DeleteDraftPacket deleteDraft;
        try {
            deleteDraft = gson().fromJson(message, DeleteDraftPacket.class);
            if (deleteDraft != null)
                deleteDraft.setId(id);
        }
        catch (JsonSyntaxException e) {
            Log.d(TAG, e.getMessage());
            deleteDraft = null;
        }
        return deleteDraft;
    }
}
