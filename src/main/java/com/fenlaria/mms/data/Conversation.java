package com.fenlaria.mms.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;

import com.fenlaria.smscomm.Util;
import com.fenlaria.smsserver.SmsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread of the phone's messages, known by its id.
 */
public class Conversation {
    private static int sLoadingThreads;

    private final Context mContext;
    private final long mThreadId;
    private final List<String> mRecipients;

    private Conversation(Context context, long threadId, List<String> recipients) {
        mContext = context;
        mThreadId = threadId;
        mRecipients = recipients;
    }

    /**
     * The conversation of the thread. With allowQuery the thread's recipients are loaded, and the
     * conversation gets thread id 0 and no recipients when there is no such thread.
     */
    public static Conversation get(Context context, long threadId, boolean allowQuery) {
        List<String> recipients = new ArrayList<String>();
        if (allowQuery) {
            synchronized (Conversation.class) {
                sLoadingThreads++;
            }
            try {
                String address = SmsUtil.getThreadAddress(threadId);
                if (address != null) {
                    recipients = Util.getNumbers(address);
                } else {
                    threadId = 0;
                }
            } finally {
                synchronized (Conversation.class) {
                    sLoadingThreads--;
                }
            }
        }
        return new Conversation(context, threadId, recipients);
    }

    public long getThreadId() {
        return mThreadId;
    }

    /**
     * Marks every message of the thread read and seen.
     */
    public void markAsRead() {
        ContentValues values = new ContentValues(2);
        values.put(Sms.READ, 1);
        values.put(Sms.SEEN, 1);
        String[] selectionArgs = new String[] { String.valueOf(mThreadId), "0", "0" };
        ContentResolver cr = mContext.getContentResolver();
        cr.update(Sms.CONTENT_URI, values,
                Sms.THREAD_ID + " = ? AND (" + Sms.READ + " = ? OR " + Sms.SEEN + " = ?)", selectionArgs);
        cr.update(Mms.CONTENT_URI, values,
                Mms.THREAD_ID + " = ? AND (" + Mms.READ + " = ? OR " + Mms.SEEN + " = ?)", selectionArgs);
    }

    /**
     * Marks every message of every thread seen.
     */
    public static void markAllConversationsAsSeen(Context context) {
        ContentValues values = new ContentValues(1);
        values.put(Sms.SEEN, 1);
        String[] selectionArgs = new String[] { "0" };
        ContentResolver cr = context.getContentResolver();
        cr.update(Sms.CONTENT_URI, values, Sms.SEEN + " = ?", selectionArgs);
        cr.update(Mms.CONTENT_URI, values, Mms.SEEN + " = ?", selectionArgs);
    }

    /**
     * True while get is loading a thread.
     */
    public static synchronized boolean loadingThreads() {
        return sLoadingThreads > 0;
    }

    public static boolean isValidThreadId(long id) {
        return SmsUtil.getThreadAddress(id) != null;
    }

    List<String> getRecipients() {
        return mRecipients;
    }
}
