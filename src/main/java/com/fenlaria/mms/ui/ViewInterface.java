package com.fenlaria.mms.ui;

/**
 * The public interface that must be provided by all hosted views.
 */
public interface ViewInterface {
    /**
     * Reset the view to the initial state.
     */
    public void reset();

    /**
     * Set whether the view is visible or not.
     * @param visible true if the view should be visible. false, otherwise.
     */
    public void setVisibility(boolean visible);

    /**
     * @return the actual width of the view.
     */
    public int getWidth();

    /**
     * @return the actual height of the view.
     */
    public int getHeight();
}
