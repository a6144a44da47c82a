/*
 * Supplies recipient suggestions from phone-number queries, asking the base adapter for a
 * preferred maximum of ten results.
 */
package com.fenlaria.mms.ui;

import android.content.Context;

import com.android.ex.chips.BaseRecipientAdapter;

public class ChipsRecipientAdapter extends BaseRecipientAdapter {

    private static final int DEFAULT_PREFERRED_MAX_RESULT_COUNT = 10;

    public ChipsRecipientAdapter(Context context) {
        super(context, DEFAULT_PREFERRED_MAX_RESULT_COUNT, QUERY_TYPE_PHONE);
    }

}
