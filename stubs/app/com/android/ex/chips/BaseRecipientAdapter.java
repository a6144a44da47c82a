/*
 * Suggests contact phone numbers for typed text through an Android Filter, capping them at the
 * preferred count.
 */
package com.android.ex.chips;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chips library's recipient adapter, which no registry serves: it suggests the
 * phone numbers of contacts whose number or display name contains the typed text, at most the
 * preferred result count. Only phone queries are stood in for.
 */
public class BaseRecipientAdapter extends BaseAdapter implements Filterable {

    public static final int QUERY_TYPE_PHONE = 1;

    private static final String[] PROJECTION = new String[] { Phone.NUMBER };
    private static final String SELECTION = Phone.NUMBER + " LIKE ? OR " + Phone.DISPLAY_NAME + " LIKE ?";

    private final Context mContext;
    private final int mPreferredMaxResultCount;
    private List<String> mEntries = new ArrayList<String>();

    /**
     * The stub ignores queryMode and always looks up phone numbers. The chips library's adapter
     * picks email or phone lookups from it (QUERY_TYPE_EMAIL or QUERY_TYPE_PHONE).
     */
    public BaseRecipientAdapter(Context context, int preferredMaxResultCount, int queryMode) {
        mContext = context;
        mPreferredMaxResultCount = preferredMaxResultCount;
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public String getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(mContext).inflate(
                    android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        view.setText(getItem(position));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's own thread.
                List<String> numbers = new ArrayList<String>();
                if (constraint != null && constraint.length() > 0) {
                    String like = "%" + constraint + "%";
                    Cursor cursor = mContext.getContentResolver().query(Phone.CONTENT_URI, PROJECTION,
                            SELECTION, new String[] { like, like }, null);
                    if (cursor != null) {
                        try {
                            while (numbers.size() < mPreferredMaxResultCount && cursor.moveToNext()) {
                                numbers.add(cursor.getString(0));
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = numbers;
                results.count = numbers.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mEntries = (List<String>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
