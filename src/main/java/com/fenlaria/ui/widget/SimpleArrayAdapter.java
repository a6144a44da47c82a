package com.fenlaria.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * An ArrayAdapter whose row text and drop-down text come from separate display listeners. Both
 * default to toString.
 */
public class SimpleArrayAdapter<T> extends ArrayAdapter<T> {

    //
    // Interfaces
    //

    public interface OnDisplayListener<T> {
        /**
         * Allows for customization of the text shown in the object
         * @param object The object to display
         * @return The text to display for the object
         */
        public CharSequence OnDisplay(T object);
    }


    //
    // Member variables
    //

    private OnDisplayListener<T> mOnDisplayListener;
    private OnDisplayListener<T> mOnDropDownDisplayListener;
    private final int mTextViewResourceId;

    private final LayoutInflater mLayoutInflater;
    private int mDropDownResourceId;


    //
    // Constructors
    //

    public SimpleArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
        mTextViewResourceId = textViewResourceId;
        mLayoutInflater = LayoutInflater.from(context);
        // Drop-down rows use the platform simple_spinner_item layout until setDropDownViewResource
        // is called.
        mDropDownResourceId = android.R.layout.simple_spinner_item;
        setDefaultListeners();
    }

    public SimpleArrayAdapter(Context context, int textViewResourceId, T[] objects) {
        super(context, textViewResourceId, objects);
        mTextViewResourceId = textViewResourceId;
        mLayoutInflater = LayoutInflater.from(context);
        mDropDownResourceId = android.R.layout.simple_spinner_item;
        setDefaultListeners();
    }

    public SimpleArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mTextViewResourceId = textViewResourceId;
        mLayoutInflater = LayoutInflater.from(context);
        mDropDownResourceId = android.R.layout.simple_spinner_item;
        setDefaultListeners();
    }


    //
    // Private methods
    //

    // Sets the default on-display listeners for both views
    private void setDefaultListeners() {
        // Both views start with the same toString listener. The setters below replace them one at
        // a time.
        mOnDisplayListener = mOnDropDownDisplayListener = getDefaultListener();
    }

    /**
     * Generic in its own type, so one helper serves any T.
     */
    private static <K> OnDisplayListener<K> getDefaultListener() {
        return new OnDisplayListener<K>() {
            @Override
            public CharSequence OnDisplay(K object) {
                // A null item throws here unless a custom listener handles it.
                return object.toString();
            }
        };
    }


    //
    // Public methods
    //

    // Sets callbacks

    /**
     * Adds an on-display listener for the regular view for the adapter
     * This <i>only</i> affects the view that the adapter originally shows, not the drop-down view.
     * @param onDisplayListener The on-display listener
     * @see #setOnDropDownDisplayListener(OnDisplayListener)
     */
    public void setOnDisplayListener(OnDisplayListener<T> onDisplayListener) {
        mOnDisplayListener = onDisplayListener;
    }

    /**
     * Adds an on-display listener for the drop-down view of the adapter
     * This <i>only</i> affects the drop-down view, not the original view that the adapter shows.
     * @param onDisplayListener The on-display listener
     * @see #setOnDisplayListener(OnDisplayListener)
     */
    public void setOnDropDownDisplayListener(OnDisplayListener<T> onDisplayListener) {
        mOnDropDownDisplayListener = onDisplayListener;
    }

    // ArrayAdapter overrides

    /**
     * Sets the drop-down view's resource to show
     * @param resource The resource identifier for the view
     */
    @Override
    public void setDropDownViewResource(int resource) {
        // Kept here as well because getDropDownView inflates from this copy of the id.
        mDropDownResourceId = resource;
        // The superclass is still told, so its own drop-down handling stays in step.
        super.setDropDownViewResource(resource);
    }

    // SpinnerAdapter overrides

    /**
     * Gets the regular view for the adapter
     * Note: The position is the index inside of the ArrayList.  Not the Position in the View.
     * @param position The adapter's position
     * @param convertView An old view to reuse, if possible. Note: You should check that this
     *            view is non-null and of an appropriate type before using. If it is not possible
     *            to convert this view to display the correct data, this method can create a new
     *            view.
     * @param parent The parent that this view will eventually be attached to
     * @return A view corresponding to the data at the specified position
     * @see #getDropDownView(int, View, ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows use the layout passed to the constructor and mOnDisplayListener.
        return getTextView(position, convertView, parent, mTextViewResourceId, mOnDisplayListener);
    }

    /**
     * Gets the view that shows in the drop-down
     * Note: The position is the index inside of the ArrayList.  Not the Position in the View.
     * @param position The adapter's position
     * @param convertView An old view to reuse, if possible. Note: You should check that this
     *            view is non-null and of an appropriate type before using. If it is not possible
     *            to convert this view to display the correct data, this method can create a new
     *            view.
     * @param parent The parent that this view will eventually be attached to
     * @return A view corresponding to the data at the specified position
     * @see #getView(int, View, ViewGroup)
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use the separately tracked layout and listener, so each can differ from
        // the row view.
        return getTextView(position, convertView, parent, mDropDownResourceId, mOnDropDownDisplayListener);
    }

    /**
     * Primary method that creates a TextView for an individual object
     * Uses the parent views and on-display listeners to do this
     * @param position The adapter's position
     * @param convertView An old view to reuse, if possible. Note: You should check that this
     *            view is non-null and of an appropriate type before using. If it is not possible
     *            to convert this view to display the correct data, this method can create a new
     *            view.
     * @param parent The parent that this view will eventually be attached to
     * @param textViewResourceId The inflation resource for view
     * @param onDisplayListener The listener that supplies the text to show
     * @return The TextView that can display the specific object
     */
    private TextView getTextView(int position, View convertView, ViewGroup parent, int textViewResourceId, OnDisplayListener<T> onDisplayListener) {
        // The layout's root must be a TextView, or the cast fails. A recycled convertView is
        // reused as is, and only its text is reset.
        TextView view = (TextView) (convertView == null ?
                mLayoutInflater.inflate(textViewResourceId, parent, false) :
                convertView );

        T object = getItem(position);
        // The listener's result replaces the text completely, so a recycled view keeps nothing
        // from its previous item.
        view.setText(onDisplayListener.OnDisplay(object));

        return view;
    }

}
