package com.fenlaria.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenlaria.R;

/**
 * This class retrieves the image from somewhere external (i.e. on the file system)
 *
 */
public abstract class ExternalImageView extends ImageView {
    private String mSource;

    public ExternalImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * getPathFromSource runs from this constructor, before any subclass constructor body, so
     * overrides must not rely on subclass fields.
     */
    public ExternalImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attributes =  context.obtainStyledAttributes(attrs, R.styleable.ExternalImageView, defStyle, 0);
        setImageSource(attributes.getString(R.styleable.ExternalImageView_src));
        attributes.recycle();
    }

    public void setImageSource(String source) {
        mSource = source;

        reloadImage();
    }

    public void reloadImage() {
        if (mSource == null)
            setImageDrawable(null);
        else {
            String path = getPathFromSource(mSource);
            // A null path leaves the current drawable in place. A file that cannot be decoded
            // gives a null drawable and clears the image.
            if (path != null) {
                setImageDrawable(Drawable.createFromPath(path));
            }
        }
    }

    /**
     * Convert the source relevant for this view into a path that Drawable's createFromPath()
     * method understands.
     */
    protected abstract String getPathFromSource(String source);
}
