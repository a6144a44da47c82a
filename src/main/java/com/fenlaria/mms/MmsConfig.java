package com.fenlaria.mms;
// SKELETON - to be replaced
import android.content.Context;
public class MmsConfig {
    public static boolean isSmsEnabled(Context context) { throw new UnsupportedOperationException(); }
}
