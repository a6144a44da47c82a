package com.fenlaria.mms.util;
// SKELETON - to be replaced
public class DraftCache {
    public static DraftCache getInstance() { throw new UnsupportedOperationException(); }
    public boolean hasDraft(long threadId) { throw new UnsupportedOperationException(); }
}
