/*
 * Adapts a TextView's text to Accessor<String>, so a Link can copy strings between the view and a
 * data object.
 */
package com.fenlaria.ui.links;

import android.widget.TextView;

import com.fenlaria.lang.Accessor;

public class TextViewField implements Accessor<String> {

    //
    // Member variables
    //

    private final TextView mTextView;


    //
    // Constructors
    //

    public TextViewField(TextView textView) {
        mTextView = textView;
    }


    //
    // Public methods
    //

    @Override
    public String get() {
        // toString turns the displayed CharSequence into a plain String, so any styling spans are
        // dropped.
        return mTextView.getText().toString();
    }

    @Override
    public void set(String value) {
        mTextView.setText(value);
    }

}
