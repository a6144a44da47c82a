package com.fenlaria.mms;

import android.content.Context;
import android.provider.Telephony;

public class MmsConfig {

    /**
     * True when this app is the phone's default SMS app, the only one that may write messages.
     */
    public static boolean isSmsEnabled(Context context) {
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }
}
