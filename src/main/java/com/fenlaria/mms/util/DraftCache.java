package com.fenlaria.mms.util;

import android.database.Cursor;
import android.provider.Telephony.Sms;

import com.fenlaria.smsserver.SmsUtil;

/**
 * Tells which threads hold a draft, asking the SMS provider each time.
 */
public class DraftCache {
    private static final DraftCache sInstance = new DraftCache();

    public static DraftCache getInstance() {
        return sInstance;
    }

    /**
     * True when the thread holds an SMS of the draft type.
     */
    public boolean hasDraft(long threadId) {
        boolean result = false;
        Cursor cursor = SmsUtil.getContext().getContentResolver().query(Sms.CONTENT_URI,
                new String[] { Sms._ID }, Sms.THREAD_ID + " = ? AND " + Sms.TYPE + " = ?",
                new String[] { String.valueOf(threadId), String.valueOf(Sms.MESSAGE_TYPE_DRAFT) }, null);
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }
        return result;
    }
}
