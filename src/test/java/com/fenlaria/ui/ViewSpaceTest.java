/*
 * Checks view lookup by position and drawing order. The test builds a small tree of overlapping
 * frames inside a padded outer frame, then asks ViewLocator for bounds and ViewSpace for the
 * topmost matching view at a point, for a view's location and for whether a view is covered. It
 * uses both root-relative and screen coordinates. It then removes a view and rebuilds the space.
 */
package com.fenlaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenlaria.graphics.RectangularPrism;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewSpaceTest {

    // On a screen, in a root placed at (x, y), group a (0,0-200,200) holds a1 (50,50-150,150) and
    // b (100,100-300,300) comes after a, so it is drawn over both. Lookups see the drawing order,
    // in root or screen coordinates, and follow the tree after a rebuild.
    @Test
    public void findsTopmostViewsAndObstructions() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout outer = new FrameLayout(activity);
        // The padding moves root away from the screen origin, so root and screen coordinates
        // differ.
        outer.setPadding(10, 20, 0, 0);
        FrameLayout root = add(outer, new FrameLayout(activity), 0, 300);
        FrameLayout a = add(root, new FrameLayout(activity), 0, 200);
        View a1 = add(a, new View(activity), 50, 100);
        View b = add(root, new View(activity), 100, 200);
        activity.setContentView(outer);
        shadowOf(Looper.getMainLooper()).idle();
        // Root's screen position. Screen-coordinate lookups add it to the root-relative points.
        int[] xy = new int[2];
        root.getLocationOnScreen(xy);
        int x = xy[0];
        int y = xy[1];

        assertEquals(new Rect(x + 100, y + 100, x + 300, y + 300), ViewLocator.getAbsoluteLocation(b));
        assertEquals(new Rect(50, 50, 150, 150), ViewLocator.getRelativeLocation(a1, root));
        // Accepts only leaf views, so no group (root, a) is ever returned.
        ViewSpace.ViewFindFilter<View> leaves = (view, location) -> !(view instanceof ViewGroup);
        ViewSpace space = new ViewSpace(root);
        // Besides a1's root-relative bounds, the prism carries a depth range, here 2 to 3.
        assertEquals(new RectangularPrism(50, 50, 2, 150, 150, 3), space.getLocation(a1));
        // (120,120) lies in both a1 (50..150) and b (100..300). b is drawn later, so b wins.
        assertSame(b, space.findView(120, 120, leaves));
        // (60,60) lies only in a1, because b starts at 100.
        assertSame(a1, space.findView(60, 60, leaves));
        // (250,50) is in root but outside a (which ends at 200) and above b (which starts at 100),
        // so no leaf is there.
        assertNull(space.findView(250, 50, leaves));
        // b overlaps a1 and a over 100..150 and 100..200, and nothing overlaps b.
        assertTrue(space.isObstructed(a1));
        assertTrue(space.isObstructed(a));
        assertFalse(space.isObstructed(b));

        // false selects screen coordinates, so the same points are shifted by the root's screen
        // offset.
        ViewSpace screen = new ViewSpace(root, false);
        assertSame(b, screen.findView(x + 120, y + 120, leaves));
        assertSame(a1, screen.findView(x + 60, y + 60, leaves));

        root.removeView(b);
        // rebuild re-reads the tree. With b gone, a1 is the topmost leaf at (120,120) and is no
        // longer covered.
        space.rebuild();
        assertSame(a1, space.findView(120, 120, leaves));
        assertFalse(space.isObstructed(a1));
    }

    /**
     * Places view at (offset, offset) inside a FrameLayout parent as a size-by-size square, using
     * margins.
     */
    private static <V extends View> V add(ViewGroup parent, V view, int offset, int size) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.leftMargin = offset;
        params.topMargin = offset;
        parent.addView(view, params);
        return view;
    }
}
