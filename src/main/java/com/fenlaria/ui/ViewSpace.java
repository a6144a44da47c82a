package com.fenlaria.ui;

import android.view.View;

import com.fenlaria.graphics.RectangularPrism;

import java.util.Map;
import java.util.Set;

/**
 * Answers spatial questions about a view tree, such as which view is on top at a point and whether
 * a view is covered, from a snapshot of prisms built by ViewLocator. The snapshot uses coordinates
 * relative to the root by default, or screen coordinates. It is taken in the constructor and
 * changes only when rebuild is called, so points must be in the matching space and rebuild must
 * follow layout changes.
 */
public class ViewSpace {
    public interface ViewFindFilter<T extends View> {
        /**
         * Filter to run after finding views. Return true to allow
         * the view be returned as the final result.
         */
        boolean onFilter(T view, RectangularPrism location);
    }

    private final View mRootView;

    private final boolean mIsRelative;
    /**
     * getLocation returns null for a view that was not in the tree at the last rebuild.
     */
    private Map<View, RectangularPrism> mViewLocationMap;

    public ViewSpace(View rootView) {
        this(rootView, true);
    }

    public ViewSpace(View rootView, boolean isRelative) {
        mRootView = rootView;
        mIsRelative = isRelative;
        rebuild();
    }

    public void rebuild() {
        if (mIsRelative)
            mViewLocationMap = ViewLocator.getRelativeLocationMap(mRootView);
        else
            mViewLocationMap = ViewLocator.getAbsoluteLocationMap(mRootView);
    }

    public RectangularPrism getLocation(View view) {
        return mViewLocationMap.get(view);
    }

    private Set<View> getViews() {
        return mViewLocationMap.keySet();
    }

    public View findView(int x, int y, ViewFindFilter<View> filter) {
        return findView(getViews(), x, y, filter);
    }

    public <T extends View> T findView(Iterable<T> views, int x, int y, ViewFindFilter<T> filter) {
        T foundView = null;
        // Only a strictly larger front replaces the current pick, so among equal fronts the first
        // one iterated wins.
        int currentFront = Integer.MIN_VALUE;
        for (T view : views) {
            RectangularPrism location = getLocation(view);
            if (location != null) {
                if (location.front > currentFront) {
                    // The filter is asked only about views that already beat the current front and
                    // contain the point. Example: two views at the point with fronts 3 and 5 yield
                    // the one with front 5 if the filter accepts it.
                    if (location.contains(x, y, location.back)) {
                        if (filter == null || filter.onFilter(view, location)) {
                            foundView = view;
                            currentFront = location.front;
                        }
                    }
                }
            }
        }

        return foundView;
    }

    public boolean isObstructed(View view) {
        return isObstructed(getViews(), view);
    }

    public boolean isObstructed(Iterable<? extends View> obstructingViews, View view) {
        boolean isObstructed = false;

        RectangularPrism viewLocation = getLocation(view);
        // A view missing from the snapshot is never reported as obstructed.
        if (viewLocation != null) {
            for (View obstructingView : obstructingViews) {
                RectangularPrism obstructingLocation = getLocation(obstructingView);
                if (obstructingLocation != null) {
                    if (isObstructedBy(viewLocation, obstructingLocation)) {
                        isObstructed = true;
                        break;
                    }
                }
            }
        }

        return isObstructed;
    }

    /**
     * A view obstructs only when it lies wholly above: its back is at or past the other's front,
     * which is exclusive, and its x/y rectangle overlaps the other's.
     */
    private static boolean isObstructedBy(RectangularPrism view, RectangularPrism obstructing) {
        // Example: a view spanning back 2 to front 4 counts as covered by one whose back is 4, but
        // not by one whose back is 3.
        boolean isAbove = obstructing.back >= view.front;

        return isAbove && obstructing.intersects(view.left, view.top, obstructing.back,
                                                 view.right, view.bottom, obstructing.front);
    }
}
