/*
 * Adapts a CheckBox to Accessor<Boolean>, so a Link can copy its checked state to and from a data
 * object.
 */
package com.fenlaria.ui.links;

import android.widget.CheckBox;

import com.fenlaria.lang.Accessor;

public class CheckBoxField implements Accessor<Boolean> {

    //
    // Member variables
    //

    private final CheckBox mCheckBox;


    //
    // Constructors
    //

    public CheckBoxField(CheckBox checkBox) {
        mCheckBox = checkBox;
    }


    //
    // Public methods
    //

    @Override
    public Boolean get() {
        return mCheckBox.isChecked();
    }

    @Override
    public void set(Boolean value) {
        // Unboxed for setChecked, so value must be non-null; Link only passes non-null values.
        mCheckBox.setChecked(value);
    }

}
