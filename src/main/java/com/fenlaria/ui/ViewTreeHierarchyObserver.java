/*
 * Reports views added to or removed from anywhere below a view group, not just its direct
 * children. One hierarchy listener is installed on the group and on every descendant group. An
 * added child is reported and the listener spreads into it, and a removed child has the listener
 * taken off its subtree first. Existing children are replayed as added or removed, so descendants
 * come top-down on add and bottom-up on remove, and the group itself is never reported.
 */
package com.fenlaria.ui;

import android.view.View;
import android.view.ViewGroup;

public class ViewTreeHierarchyObserver {
    public interface OnTreeChangeListener {
        void onViewAdded(ViewGroup parent, View view);
        void onViewRemoved(ViewGroup parent, View view);
    }

    private ViewTreeHierarchyObserver() {
        // Prevent instantiation
    }

    public static void setOnTreeChangeListener(ViewGroup view, final OnTreeChangeListener onTreeChangeListener) {
        ViewGroup.OnHierarchyChangeListener onHierarchyChangeListener = new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View view) {
                onTreeChangeListener.onViewAdded((ViewGroup) parent, view);
                // Calls the package overload, which also replays the new view's existing children,
                // so a subtree added in one step is fully reported.
                setOnTreeChangeListener(view, this);
            }

            @Override
            public void onChildViewRemoved(View parent, View view) {
                removeOnTreeChangeListener(view, this);
                onTreeChangeListener.onViewRemoved((ViewGroup) parent, view);
            }
        };

        setOnTreeChangeListener(view, onHierarchyChangeListener);
    }

    static void setOnTreeChangeListener(View view, ViewGroup.OnHierarchyChangeListener onHierarchyChangeListener) {
        if (view instanceof ViewGroup) {
            // A group holds one hierarchy listener, so this replaces any listener set before, and
            // the same listener object serves every group in the tree.
            ViewGroup parent = (ViewGroup) view;

            // Need to do this first
            parent.setOnHierarchyChangeListener(onHierarchyChangeListener);

            // Recursively call setOnTreeChangeListener on each child
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                final View child = parent.getChildAt(i);
                onHierarchyChangeListener.onChildViewAdded(parent, child);
            }
        }
    }

    static void removeOnTreeChangeListener(View view, ViewGroup.OnHierarchyChangeListener onHierarchyChangeListener) {
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;

            // Need to do this first
            parent.setOnHierarchyChangeListener(null);

            // Recursively call removeOnTreeChangeListener on each child
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                final View child = parent.getChildAt(i);
                onHierarchyChangeListener.onChildViewRemoved(parent, child);
            }
        }
    }
}
