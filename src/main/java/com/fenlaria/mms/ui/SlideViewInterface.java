/*
 * Declares what a slide view must accept to show one slide's image, text, video and audio, each
 * with setters, visibility switches or playback controls, on top of the reset, visibility and size
 * calls of ViewInterface.
 */
package com.fenlaria.mms.ui;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;

/**
 * The public interface that must be provided by all slide views.
 */
public interface SlideViewInterface extends ViewInterface {
    public void setImage(String name, Bitmap bitmap);

    /**
     * Specify how the image fits its region.
     */
    void setImageRegionFit(String fit);
    public void setImageVisibility(boolean visible);

    public void setText(String name, String text);
    public void setTextVisibility(boolean visible);

    public void setVideo(String name, Uri video);

    void setVideoThumbnail(String name, Bitmap bitmap);

    public void setVideoVisibility(boolean visible);
    public void stopVideo();
    public void startVideo();
    public void pauseVideo();
    public void seekVideo(int seekTo);

    /**
     * Unlike the other setters, audio takes its URI before its name, plus a map of extra values.
     */
    public void setAudio(Uri audio, String name, Map<String, ?> extras);
    public void stopAudio();
    public void startAudio();
    public void pauseAudio();
    public void seekAudio(int seekTo);
}
