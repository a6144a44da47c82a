/*
 * Static helpers that find where views sit, either on screen or relative to another view, and that
 * build a three-dimensional map of a whole view tree. The tree walk alternates between
 * createViewLocation and getRelativeLocations. Each view gets a prism from its hit rectangle,
 * shifted by its parent's prism, with a z range stacked past earlier siblings. Views are added to
 * one list in pre-order, parents before children. getAbsoluteLocations shifts that relative result
 * by the root's screen position, and the map variants key the same prism objects by view.
 */
package com.fenlaria.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.fenlaria.graphics.RectangularPrism;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewLocator {
    private ViewLocator() {
        // Prevent instantiation
    }

    /**
     * The array is first scratch space for each view's screen position and then holds the x and y
     * difference.
     */
    private static void getRelativeLocation(int[] location, View view, View relateTo) {
        int viewX;
        int viewY;
        int relateToX;
        int relateToY;

        view.getLocationOnScreen(location);
        viewX = location[0];
        viewY = location[1];

        relateTo.getLocationOnScreen(location);
        relateToX = location[0];
        relateToY = location[1];

        location[0] = viewX - relateToX;
        location[1] = viewY - relateToY;
    }

    public static Rect getRelativeLocation(View view, View relateTo) {
        Rect location = new Rect();
        getRelativeLocation(view, relateTo, location);
        return location;
    }

    public static void getRelativeLocation(View view, View relateTo, Rect location) {
        final int[] xy = new int[2];
        getRelativeLocation(xy, view, relateTo);
        int x = xy[0];
        int y = xy[1];

        // The size comes from the view's own width and height, so the rectangle is the view's
        // bounds in relateTo's coordinates.
        int right = x + view.getWidth();
        int bottom = y + view.getHeight();

        location.set(x, y, right, bottom);
    }

    public static Rect getAbsoluteLocation(View view) {
        Rect location = new Rect();
        getAbsoluteLocation(view, location);
        return location;
    }

    public static void getAbsoluteLocation(View view, Rect location) {
        final int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        int x = xy[0];
        int y = xy[1];

        int right = x + view.getWidth();
        int bottom = y + view.getHeight();

        location.set(x, y, right, bottom);
    }

    private static void getRelativeLocations(View view, ViewLocation relativeTo, List<ViewLocation> result) {
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                // The child's prism is finished, subtree included, before its depth is read,
                // because the recursion grows its front as its own children are added.
                ViewLocation childLocation = createViewLocation(child, relativeTo.location, result);

                // Pushing the parent's front forward by the child's depth makes the next sibling's
                // back, taken from the parent's depth, start past this child's whole subtree.
                relativeTo.location.front += childLocation.location.depth();
            }
        }
    }

    private static ViewLocation createViewLocation(View view, RectangularPrism relativeTo,
            List<ViewLocation> result) {

        Rect location = new Rect();
        // The hit rectangle is in the parent's coordinates, so offsetting by the parent prism's
        // left and top moves it into the root's coordinates.
        view.getHitRect(location);
        int back = relativeTo.depth();
        int front = back + 1;

        RectangularPrism relativeLocation = new RectangularPrism(
                location.left, location.top, back,
                location.right, location.bottom, front);
        relativeLocation.offset(relativeTo.left, relativeTo.top, relativeTo.back);

        ViewLocation viewLocation = new ViewLocation(view, relativeLocation);
        // Added before recursing, which gives the list its pre-order.
        result.add(viewLocation);

        getRelativeLocations(view, viewLocation, result);
        return viewLocation;
    }

    /**
     * The root's parent prism sits at minus the root's left and top, so the root lies at 0, 0 and
     * the whole tree is relative to it, as getAbsoluteLocations expects.
     */
    public static List<ViewLocation> getRelativeLocations(View view) {
        final List<ViewLocation> locations = new ArrayList<ViewLocation>();
        createViewLocation(view, new RectangularPrism(-view.getLeft(), -view.getTop(), 0, 0, 0, 0), locations);
        return locations;
    }

    private static Map<View, RectangularPrism> toLocationMap(List<ViewLocation> viewLocations) {
        // The values are the prism objects held by the list, so both views share the same
        // instances.
        final Map<View, RectangularPrism> map = new HashMap<View, RectangularPrism>();
        for (ViewLocation viewLocation : viewLocations) {
            map.put(viewLocation.view, viewLocation.location);
        }
        return map;
    }

    public static Map<View, RectangularPrism> getRelativeLocationMap(View view) {
        return toLocationMap(getRelativeLocations(view));
    }

    public static List<ViewLocation> getAbsoluteLocations(View view) {
        Rect absoluteOffset = getAbsoluteLocation(view);
        final List<ViewLocation> result = getRelativeLocations(view);
        for (ViewLocation viewLocation : result) {
            // Only x and y move, and z keeps the stacking order from the relative pass.
            viewLocation.location.offset(absoluteOffset.left, absoluteOffset.top, 0);
        }

        return result;
    }

    public static Map<View, RectangularPrism> getAbsoluteLocationMap(View view) {
        return toLocationMap(getAbsoluteLocations(view));
    }

    public static class ViewLocation {
        public final View view;
        public final RectangularPrism location;

        ViewLocation(View view, RectangularPrism location) {
            this.view = view;
            this.location = location;
        }
    }
}
