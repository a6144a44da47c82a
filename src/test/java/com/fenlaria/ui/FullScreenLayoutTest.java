/*
 * Checks that the full-screen layout sizes itself from the window's visible frame. The test
 * measures how much of the frame lies outside the layout, shrinks the shadow display, lets layout
 * run, and expects the layout and its child to lose exactly that height. Restoring the display
 * height brings the original height back.
 */
package com.fenlaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class FullScreenLayoutTest {

    // As a screen's content, the layout keeps the room outside it fixed and gives up height when
    // the window's visible frame shrinks (as under a soft keyboard), and takes it back after.
    @Test
    public void followsTheVisibleFrame() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FullScreenLayout layout = new FullScreenLayout(activity);
        View child = new View(activity);
        layout.addView(child, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.setContentView(layout);
        // Runs the pending layout passes so heights are real before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        int full = layout.getHeight();
        // Room in the visible frame that the layout does not get, such as system bars. It must
        // stay the same across resizes.
        int outside = frameHeight(layout) - full;
        assertTrue(full > 200 && outside >= 0);

        // With a frame 200 high, the layout gets 200 minus the outside room, and its match-parent
        // child follows it.
        resizeDisplay(layout, 200);
        assertEquals(200 - outside, layout.getHeight());
        assertEquals(200 - outside, child.getHeight());

        // full + outside brings the frame back to its first height, so the layout returns to full.
        resizeDisplay(layout, full + outside);
        assertEquals(full, layout.getHeight());
    }

    private static void resizeDisplay(View layout, int height) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height);
        // Confirms that the display change shows up as the visible frame, which is the value the
        // layout follows.
        assertEquals(height, frameHeight(layout));
        // Forces a new measure pass, and idling the looper carries it out before the caller reads
        // heights.
        layout.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int frameHeight(View view) {
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        return frame.height();
    }
}
