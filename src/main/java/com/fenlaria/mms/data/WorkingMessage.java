package com.fenlaria.mms.data;

import android.content.ContentUris;
import android.content.Context;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Threads;
import android.telephony.SmsManager;

import com.fenlaria.smsserver.MainService;
import com.fenlaria.smsserver.SmsUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The text message being composed for a conversation.
 */
public class WorkingMessage {
    private final Context mContext;
    private Conversation mConversation;
    private CharSequence mText;

    public WorkingMessage(Context context) {
        mContext = context;
    }

    public void setConversation(Conversation conversation) {
        mConversation = conversation;
    }

    public void setText(CharSequence text) {
        mText = text;
    }

    /**
     * The recipients of the conversation.
     */
    public List<String> getWorkingRecipients() {
        return mConversation.getRecipients();
    }

    /**
     * Sends the text to each recipient, in several parts when it does not fit one SMS, and
     * records each in the sent box of the recipients' thread (made again if it went meanwhile),
     * handing it on to the running service.
     */
    public void send(List<String> recipients) {
        String text = mText.toString();
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(text);
        long threadId = Threads.getOrCreateThreadId(mContext, new HashSet<String>(recipients));

        for (String recipient : recipients) {
            if (parts.size() > 1) {
                smsManager.sendMultipartTextMessage(recipient, null, parts, null, null);
            } else {
                smsManager.sendTextMessage(recipient, null, text, null, null);
            }

            long messageId = ContentUris.parseId(mContext.getContentResolver().insert(Sms.Sent.CONTENT_URI,
                    SmsUtil.ownSmsValues(threadId, recipient, text, Sms.MESSAGE_TYPE_SENT)));
            MainService service = MainService.getInstance();
            if (service != null) {
                service.sendUpdatedContent(threadId, (int) messageId);
            }
        }
    }
}
