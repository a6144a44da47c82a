package com.fenlaria.mms.ui;

/**
 * Adaptable extension to SlideViewInterface to improve how things are laid
 * out on a slide-by-slide basis.
 *
 * Provides the ability to adjust region positions on a slide-by-slide basis.
 * The views must then be laid out according to these region settings.
 */
public interface AdaptableSlideViewInterface extends SlideViewInterface {

    /**
     * Listener for onSizeChanged events.
     */
    interface OnSizeChangedListener {
        /**
         * Receives the view's new width and height whenever its size changes.
         */
        void onSizeChanged(int w, int h);
    }

    /**
     * The geometry of the text region for this slide.
     *
     * @param left left edge of the text region.
     * @param top top edge of the text region.
     * @param right right edge of the text region.
     * @param bottom bottom edge of the text region.
     */
    void setTextRegion(int left, int top, int right, int bottom);

    /**
     * The geometry of the image region for this slide.
     *
     * @param left left edge of the image region.
     * @param top top edge of the image region.
     * @param right right edge of the image region.
     * @param bottom bottom edge of the image region.
     */
    void setImageRegion(int left, int top, int right, int bottom);

    /**
     * The geometry of the video region for this slide.
     *
     * @param left left edge of the video region.
     * @param top top edge of the video region.
     * @param right right edge of the video region.
     * @param bottom bottom edge of the video region.
     */
    void setVideoRegion(int left, int top, int right, int bottom);

    /**
     * Registers the listener so callers can recompute the text, image and video regions after the
     * view's size changes.
     */
    void setOnSizeChangedListener(AdaptableSlideViewInterface.OnSizeChangedListener l);
}
