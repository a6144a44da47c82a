package com.android.ex.chips;
// SKELETON - to be replaced
import android.content.Context;
import android.widget.ArrayAdapter;
public class BaseRecipientAdapter extends ArrayAdapter<String> {
    public static final int QUERY_TYPE_PHONE = 1;
    public BaseRecipientAdapter(Context context, int preferredMaxResultCount, int queryMode) { super(context, 0); }
}
