/*
 * Adapts a ProgressBar's progress to Accessor<Integer>, so a Link can copy a whole-number progress
 * value between the bar and a data object.
 */
package com.fenlaria.ui.links;

import android.widget.ProgressBar;

import com.fenlaria.lang.Accessor;

public class ProgressBarField implements Accessor<Integer> {

    //
    // Member variables
    //

    private final ProgressBar mProgressBar;


    //
    // Constructors
    //

    public ProgressBarField(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }


    //
    // Public methods
    //

    @Override
    public Integer get() {
        return mProgressBar.getProgress();
    }

    @Override
    public void set(Integer value) {
        // Unboxed, so value must be non-null; ProgressBar keeps progress within 0 to its max.
        mProgressBar.setProgress(value);
    }

}
