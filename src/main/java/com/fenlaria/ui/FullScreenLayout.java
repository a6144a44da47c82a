/*
 * Keeps the layout's height tied to the window's visible display frame. The first measure with a
 * nonzero frame records how much of that frame lies outside the layout. Later measures give the
 * layout the current frame height minus that amount, so it shrinks and grows with the visible
 * area.
 */
package com.fenlaria.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FullScreenLayout extends FrameLayout {
    private int mExternalContentHeight = -1;

    public FullScreenLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FullScreenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullScreenLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        int originalHeight = rect.bottom - rect.top;

        int newHeight;
        // Stays at -1 while the frame has no height, so the offset is taken on a later pass.
        // Example: a frame of 1000 with a given height of 900 stores 100, and a later frame of 600
        // measures the layout at 500.
        if (mExternalContentHeight < 0) {
            if (originalHeight > 0)
                mExternalContentHeight = originalHeight - height;
            newHeight = height;
        }
        else
            newHeight = originalHeight - mExternalContentHeight;

        if (newHeight == height) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, heightMode);
            super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
        }
    }
}
