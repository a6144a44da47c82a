package com.fenlaria.ui.links;

import android.widget.EditText;

import com.fenlaria.lang.Accessor;

public final class EditTextField implements Accessor<String> {

    //
    // Member variables
    //

    private final EditText mEditText;


    //
    // Constructors
    //

    public EditTextField(EditText editText) {
        mEditText = editText;
    }


    //
    // Public methods
    //

    // Gets the text from the EditText field
    @Override
    public String get() {
        // An empty field gives an empty string, not null, so Link.save still writes it back to the
        // object.
        return mEditText.getText().toString();
    }

    // Sets the text for the EditText field
    @Override
    public void set(String value) {
        mEditText.setText(value);
    }

}
