/*
 * Tests RootActivity's single-root rule, restart and exit through a Root subclass that logs each
 * onOpen and onClose into a static list. restartApp and exitApp start an intent from the root,
 * which the test hands back with newIntent as the system would, then it idles the main looper for
 * posted work.
 */
package com.fenlaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {

    /**
     * Static because Robolectric creates the Root instances, so the test has no other handle on
     * their callbacks; cleared at the start of the test.
     */
    private static final List<String> sEvents = new ArrayList<>();

    public static class Root extends RootActivity {
        @Override
        protected void onOpen() {
            sEvents.add("open");
        }

        @Override
        protected void onClose() {
            sEvents.add("close");
        }
    }

    // A second root closes itself; restartApp closes and reopens the root (a second request while
    // one is pending is dropped); exitApp finishes it, closing it once.
    @Test
    public void oneRootThatRestartsAndExits() {
        sEvents.clear();
        ActivityController<Root> first = Robolectric.buildActivity(Root.class).setup();
        Root root = first.get();
        assertSame(root, RootActivity.getRootActivity());
        ActivityController<Root> second = Robolectric.buildActivity(Root.class).create();
        // The second instance finishes itself during create, and destroying it leaves the first as
        // root.
        assertTrue(second.get().isFinishing());
        second.destroy();
        assertSame(root, RootActivity.getRootActivity());

        RootActivity.restartApp();
        RootActivity.restartApp();
        // Only one intent was started for the two restart requests; delivering it runs the
        // restart.
        first.newIntent(shadowOf(root).getNextStartedActivity());
        assertNull(shadowOf(root).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        // Restart closes and reopens the same instance: open, close, open, with the root not
        // finishing.
        assertEquals(Arrays.asList("open", "close", "open"), sEvents);
        assertFalse(root.isFinishing());

        RootActivity.exitApp();
        first.newIntent(shadowOf(root).getNextStartedActivity());
        assertTrue(root.isFinishing());
        first.pause().stop().destroy();
        // After destroy the log has exactly one more close, and isOpen reports false.
        assertEquals(Arrays.asList("open", "close", "open", "close"), sEvents);
        assertFalse(RootActivity.isOpen());
    }
}
