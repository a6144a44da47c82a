/*
 * Checks the tree hierarchy observer installed on a root view. Views are tagged with names, and
 * each add or remove callback records "+name" or "-name". The expected lists therefore show the
 * order of reports for the existing tree, for later additions at any depth, and for a removed
 * subtree.
 */
package com.fenlaria.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewTreeHierarchyObserverTest {

    /**
     * The views are never attached to a window, so the application context is enough.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    // The views already in the tree are reported at once, parents first; views added at any depth
    // later are reported too; removing a subtree reports its views deepest first, and the subtree
    // is no longer watched.
    @Test
    public void reportsChangesAnywhereInTheTree() {
        List<String> events = new ArrayList<>();
        FrameLayout root = new FrameLayout(mContext);
        LinearLayout group = named(new LinearLayout(mContext), "group");
        root.addView(group);
        group.addView(named(new View(mContext), "text"));

        ViewTreeHierarchyObserver.setOnTreeChangeListener(root, new ViewTreeHierarchyObserver.OnTreeChangeListener() {
            @Override
            public void onViewAdded(ViewGroup parent, View view) {
                events.add("+" + view.getTag());
            }

            @Override
            public void onViewRemoved(ViewGroup parent, View view) {
                events.add("-" + view.getTag());
            }
        });
        // Setting the listener reports the existing tree at once, parent before child.
        assertEquals(Arrays.asList("+group", "+text"), events);

        FrameLayout deep = named(new FrameLayout(mContext), "deep");
        // deep is added one level down and leaf two levels down. Both are reported, so nested
        // groups added later are watched too.
        group.addView(deep);
        deep.addView(named(new View(mContext), "leaf"));
        // Removing group reports its subtree children before parents, in child order: text, then
        // leaf before deep, then group itself.
        root.removeView(group);
        // deep left with group, so this addition produces no event.
        deep.addView(named(new View(mContext), "late"));
        assertEquals(Arrays.asList("+group", "+text", "+deep", "+leaf", "-text", "-leaf", "-deep", "-group"), events);
    }

    private static <V extends View> V named(V view, String name) {
        view.setTag(name);
        return view;
    }
}
