/*
 * Tests ResultActivity, a trampoline that starts a target intent for a result and relays the
 * outcome to a listener on a given Handler. The test starts it twice, from an activity and from
 * the application context, captures the intent each start produced and drives the trampoline
 * through Robolectric in relay. The listener appends the result code and the returned Uri to one
 * list, so the final comparison checks both deliveries and their order.
 */
package com.fenlaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    // From an activity or a plain context, the trampoline starts the target for a result, hands
    // the result (or the null of a cancelled pick) to the listener on the given handler and closes.
    @Test
    public void relaysTheTargetsResultToTheListener() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        Context app = RuntimeEnvironment.getApplication();
        Handler main = new Handler(Looper.getMainLooper());
        Intent target = new Intent(Intent.ACTION_PICK, Uri.parse("content://photos"));
        List<Object> results = new ArrayList<>();
        // Asserts it runs on the main looper, the thread of the Handler passed to start.
        ResultActivity.OnActivityResultListener listener = (code, data) -> {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            results.add(code);
            results.add(data == null ? null : data.getData());
        };

        ResultActivity.start(caller, target, listener, main);
        // From an activity: RESULT_OK with a picked Uri, and no recreation.
        relay(shadowOf(caller).getNextStartedActivity(), target, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://photos/7")), false);
        ResultActivity.start(app, target, listener, main);
        Intent fromContext = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so the trampoline
        // intent must carry it.
        assertTrue((fromContext.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // From the application context: a cancelled pick with null data, and a recreation before
        // the result.
        relay(fromContext, target, Activity.RESULT_CANCELED, null, true);

        assertEquals(Arrays.asList(Activity.RESULT_OK, Uri.parse("content://photos/7"),
                Activity.RESULT_CANCELED, null), results);
    }

    private static void relay(Intent trampoline, Intent target, int resultCode, Intent data, boolean recreate) {
        // Builds the trampoline from the captured intent and runs only onCreate, which should
        // start the target.
        ActivityController<ResultActivity> controller = Robolectric.buildActivity(ResultActivity.class, trampoline).create();
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        // filterEquals compares action, data, type, class and categories, not extras.
        assertTrue(target.filterEquals(request.intent));
        // Recreated while the target is open, it starts the target no second time.
        if (recreate) {
            // Cleared so only what the recreated instance starts can show up below.
            shadowOf(controller.get()).clearNextStartedActivities();
            assertNull(shadowOf(controller.recreate().get()).getNextStartedActivityForResult());
        }
        ResultActivity activity = controller.get();
        // Feeds the result as if the target returned, to whichever instance is current after any
        // recreation.
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        // Delivery goes through the Handler, so the main looper runs until idle before the
        // listener's entries and the finish can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
