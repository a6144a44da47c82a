package com.fenlaria.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fenlaria.R;

public class ColorPicker extends Dialog implements View.OnClickListener {

    //
    // Member variables
    //

    private final int mLayoutId;
    private final int mColor;
    private final OnColorChangedListener mColorListener;


    //
    // Constructors
    //

    public ColorPicker(Context context, int layoutId, int color, OnColorChangedListener listener) {
        super(context);
        mLayoutId = layoutId;
        mColor = color;
        mColorListener = listener;
        // Android requires window features to be requested before content is added, and content is
        // added here in onCreate.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }


    //
    // Lifecycle methods
    //

    /**
     * Runs when the dialog is created
     * @param savedInstanceState The bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mLayoutId);

        // Iterate color tiles, setting clicking, and mark the tile matching the current color
        LinearLayout top = (LinearLayout) findViewById(R.id.container);
        // The layout must hold a LinearLayout with id container whose children are LinearLayout
        // rows containing only ColorTiles. Any other child fails the casts.
        int topChildCount = top.getChildCount();
        for (int rowIndex = 0; rowIndex < topChildCount; ++rowIndex) {
            LinearLayout child = (LinearLayout) top.getChildAt(rowIndex);
            int childChildCount = child.getChildCount();
            for (int tileIndex = 0; tileIndex < childChildCount; ++tileIndex) {
                ColorTile tile = (ColorTile) child.getChildAt(tileIndex);
                tile.setOnClickListener(this);
                // Every tile whose color equals the initial color is marked, so duplicate colors
                // are all shown as current.
                if (tile.getColor() == mColor) {
                    tile.setCurrent(true);
                }
            }
        }

        // Negative button
        Button cancel = (Button) findViewById(R.id.negative);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        } );
    }

    /**
     * (From {@link android.view.View.OnClickListener}) Responds to a color tile being picked
     * Reports the tile's color to the listener and closes the dialog.
     * @param v The clicked tile
     */
    @Override
    public void onClick(View v) {
        // Only tiles are given this listener. The cancel button has its own, so the cast holds.
        ColorTile tile = (ColorTile) v;
        // The listener hears a color only when a tile is clicked. Cancelling reports nothing.
        mColorListener.colorChanged(tile.getColor());
        dismiss();
    }


    //
    // Class - ColorTile
    //

    /**
     * A control that displays a color, drawn smaller when the tile is marked as currently
     *     selected
     */
    public static class ColorTile extends View {

        //
        // Constants
        //

        private static final int SHRINK_MARGIN = 6;


        //
        // Member variables
        //

        private int mColor;
        private boolean mCurrent;


        //
        // Constructors
        //

        public ColorTile(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ColorTile(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            TypedArray typedArray = context.obtainStyledAttributes(
                    attrs, R.styleable.ColorPicker, defStyle, 0);
            // A tile without the color attribute shows black.
            mColor = typedArray.getColor(R.styleable.ColorPicker_color, Color.BLACK);
            typedArray.recycle();
        }


        //
        // Lifecycle methods
        //

        /**
         * Paints the color
         * @param canvas The canvas to paint on
         */
        @Override
        protected void onDraw(Canvas canvas) {
            Rect tile = new Rect(0, 0, getWidth(), getHeight());
            // A current tile is inset by SHRINK_MARGIN pixels on each side. For example, a 48 by
            // 48 tile fills 6 to 42, a 36 by 36 square.
            if (isCurrent()) {
                tile = new Rect(
                        SHRINK_MARGIN, SHRINK_MARGIN,
                        getWidth() - SHRINK_MARGIN, getHeight() - SHRINK_MARGIN );
            }
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getColor());
            canvas.drawRect(tile, paint);
            // The view's own drawing runs after the fill, so it paints on top of the color.
            super.onDraw(canvas);
        }


        //
        // Public methods
        //

        /**
         * Sets the color to display
         * If the color changes, the tile repaints itself
         * @param color The color to set
         */
        public void setColor(int color) {
            // Repaints only on a real change.
            if (color != mColor) {
                mColor = color;
                invalidate();
            }
        }

        /**
         * Gets the color being displayed
         * @return The color
         */
        public int getColor() {
            return mColor;
        }

        /**
         * Marks the tile as current, shrinking the painted area by a margin when it is true
         * If the current status changes, the tile repaints itself
         * @param current Whether the tile should be current or not
         */
        public void setCurrent(boolean current) {
            if (current != mCurrent) {
                mCurrent = current;
                invalidate();
            }
        }

        /**
         * Gets whether the tile is current or not
         * @return True if the tile is drawn with a margin, false if it fills its whole area
         */
        public boolean isCurrent() {
            return mCurrent;
        }

    }


    //
    // Class - OnColorChangedListener
    //

    public interface OnColorChangedListener {
        /**
         * A listener that receives color changes
         * @param color The new color
         */
        public void colorChanged(int color);
    }

}
