/*
 * Packet that carries one ConversationInfo, with a JSON decoder that fills the nested info from
 * the JSON and the id from the caller.
 */
package com.fenlaria.smscomm;

import android.util.Log;

import com.google.gson.JsonSyntaxException;

public class ConversationPacket extends Packet {
    private static final String TAG = "ConversationPacket";

    private ConversationInfo mConversationInfo;

    /**
     * Gson uses this no-argument constructor when decoding, giving the packet its command type.
     */
    private ConversationPacket() {
        super(SmsComm.COMMAND_CONVERSATION);
    }

    public ConversationPacket(ConversationInfo conversationInfo) {
        super(SmsComm.COMMAND_CONVERSATION);
        mConversationInfo = conversationInfo;
    }

    public ConversationInfo getInfo() {
        return mConversationInfo;
    }

    /**
     * The nested ConversationInfo is decoded with the packet; malformed JSON is logged and gives
     * null.
     */
    public static ConversationPacket decodeMessage(int id, String message) {
        ConversationPacket conversation;
        try {
            conversation = gson().fromJson(message, ConversationPacket.class);
            if (conversation != null)
                conversation.setId(id);
        }
        catch (JsonSyntaxException e) {
            Log.d(TAG, e.getMessage());
            conversation = null;
        }
        return conversation;
    }
}
