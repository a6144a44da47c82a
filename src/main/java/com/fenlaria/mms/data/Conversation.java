package com.fenlaria.mms.data;
// SKELETON - to be replaced
import android.content.Context;
public class Conversation {
    public static Conversation get(Context context, long threadId, boolean allowQuery) { throw new UnsupportedOperationException(); }
    public long getThreadId() { throw new UnsupportedOperationException(); }
    public void markAsRead() { throw new UnsupportedOperationException(); }
    public static void markAllConversationsAsSeen(Context context) { throw new UnsupportedOperationException(); }
    public static boolean loadingThreads() { throw new UnsupportedOperationException(); }
    public static boolean isValidThreadId(long id) { throw new UnsupportedOperationException(); }
}
