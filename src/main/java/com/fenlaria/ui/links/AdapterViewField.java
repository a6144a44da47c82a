package com.fenlaria.ui.links;

import android.widget.AdapterView;

import com.fenlaria.lang.Accessor;

/**
 * Binds an AdapterView's selection to a value of type T. The value is matched by equals against
 * the adapter's items.
 */
public final class AdapterViewField<T> implements Accessor<T> {

    //
    // Member variables
    //

    private final AdapterView<?> mAdapterView;


    //
    // Constructors
    //

    public AdapterViewField(AdapterView<?> adapterView) {
        mAdapterView = adapterView;
    }


    //
    // Public methods
    //

    // Gets the selected item
    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        // Gives null when nothing is selected. An item of another type fails only where the caller
        // uses it as T.
        return (T) mAdapterView.getSelectedItem();
    }

    // Sets the selection
    // Selects the first item that equals the given value; leaves the selection unchanged if none does.
    @Override
    public void set(T value) {
        int size = mAdapterView.getCount();
        for (int i = 0; i < size; ++i) {
            Object item = mAdapterView.getItemAtPosition(i);
            // A null value matches only a null item.
            if (value == null ? item == null : value.equals(item)) {
                mAdapterView.setSelection(i);
                break;
            }
        }
    }

}
