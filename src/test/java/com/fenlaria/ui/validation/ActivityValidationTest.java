/*
 * Checks a validation group built from two checks. One shows a confirm dialog for a broken warning
 * and a message for a broken rule. The other runs a plain callback when its rule fails. Each round
 * calls validate, answers the dialog that appears, and checks how far the group got from the
 * punishment counter and from the group listener's count.
 */
package com.fenlaria.ui.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.fenlaria.validation.rules.RulesString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityValidationTest {

    /**
     * A field, so answer can check the group listener's count after every click.
     */
    private final int[] mValidated = {0};

    // In a group, a broken warning asks to go on (yes goes on, no stops), a broken rule shows
    // its notification and stops the group, and the group's listener runs once every member has
    // passed, one after the other.
    @Test
    public void brokenRulesStopOrAskBeforeGoingOn() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // One-element arrays let the lambdas read values the test changes later, because lambdas
        // can only capture effectively final locals.
        String[] name = {"Al"};
        int[] age = {-1};
        int[] punished = {0};
        ActivityValidation<String> nameCheck = new ActivityValidation<>(activity, () -> name[0]);
        nameCheck.addWarning(RulesString.RULE_MIN(3), "Short name. Keep it?");
        nameCheck.addRule(RulesString.RULE_ALPHA, "Letters only");
        Validation<Integer> ageCheck = new Validation<>(() -> age[0]);
        // Runs the callback when an age below zero fails the rule, counting how often that
        // happens.
        ageCheck.addRule(value -> value >= 0, () -> punished[0]++);
        ValidationGroup group = new ValidationGroup(() -> mValidated[0]++);
        group.add(nameCheck);
        group.add(ageCheck);

        group.validate();
        // No stops the group before the age check, so nothing is punished.
        answer("Short name. Keep it?", DialogInterface.BUTTON_NEGATIVE, 0);
        assertEquals(0, punished[0]);
        group.validate();
        // Yes goes on. "Al" passes the letters rule, age -1 fails, and the group listener does not
        // run.
        answer("Short name. Keep it?", DialogInterface.BUTTON_POSITIVE, 0);
        assertEquals(1, punished[0]);

        name[0] = "A2";
        group.validate();
        // "A2" still breaks the warning, then breaks the letters rule. Its message stops the
        // group, so age is never checked and punished stays 1.
        answer("Short name. Keep it?", DialogInterface.BUTTON_POSITIVE, 0);
        answer("Letters only", DialogInterface.BUTTON_POSITIVE, 0);
        assertEquals(1, punished[0]);

        name[0] = "Alan";
        age[0] = 30;
        // Both checks pass without any dialog, and the listener runs exactly once.
        group.validate();
        assertEquals(1, mValidated[0]);
        // null only because answer reset the shadow dialogs before each click and no new dialog
        // appeared since.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    private void answer(String message, int button, int validated) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage());
        // Reset before clicking, so the latest dialog afterwards can only be one the click
        // produced.
        ShadowDialog.reset();
        dialog.getButton(button).performClick();
        // Runs work posted by the click, such as the next check or dialog, before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(validated, mValidated[0]);
    }
}
