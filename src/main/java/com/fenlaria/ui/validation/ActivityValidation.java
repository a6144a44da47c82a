package com.fenlaria.ui.validation;

import android.app.Activity;

import com.fenlaria.lang.Getter;
import com.fenlaria.ui.widget.Confirmation;
import com.fenlaria.ui.widget.Notification;
import com.fenlaria.validation.punish.OnPunishListener;
import com.fenlaria.validation.punish.Punishment;
import com.fenlaria.validation.rules.Rule;

public class ActivityValidation<T> extends Validation<T> {

    //
    // Member variables
    //

    protected final Activity mActivity;


    //
    // Constructors
    //

    /**
     * Creates a new validation that uses an Activity to display messages
     * @param activity The activity that displays the messages
     * @param getter A value returner to validate
     */
    public ActivityValidation(Activity activity, Getter<T> getter) {
        super(getter);
        mActivity = activity;
    }


    //
    // Public methods
    //

    // Adds validation rules

    /**
     * Adds a new rule to the validation
     * If broken, the rule displays a notification message with text found by
     *     {@link android.content.res.Resources}.getString(int) on 'messageId' (this Resources
     *     identifier is found by R.string.<b>resource</b>)
     * @param rule The rule to check
     * @param messageId The string resource Id to display if the rule breaks
     */
    public final void addRule(Rule<T> rule, int messageId) {
        // The text is resolved once, when the rule is added, not each time the rule breaks.
        addRule(rule, mActivity.getString(messageId));
    }

    /**
     * Adds a new rule to the validation
     * If broken, the rule displays a notification message
     * @param rule The rule to check
     * @param message The message to display if the rule breaks
     */
    public final void addRule(Rule<T> rule, final String message) {
        // The rule goes into both the validator and the punishments, so a broken rule that the
        // validator returns can find its handler.
        mValidator.addRule(rule);
        final Activity activity = mActivity; // Make this local so the anonymous class can reference it
        Punishment punishment = new Punishment(rule, new OnPunishListener() {
            @Override
            public void onPunish() {
                // The notification has no click listener and never calls validateNext. A broken
                // rule added here ends the chain, so later broken rules and onValidated do not
                // run.
                Notification.show(activity, message);
            }
        } );
        mPunishments.add(punishment);
    }

    /**
     * Adds a new rule to the validation
     * If broken, the rule displays a confirmation message with text found by
     *     {@link android.content.res.Resources}.getString(int) on 'messageId' (this Resources
     *     identifier is found by R.string.<b>resource</b>)
     * @param rule The rule to check
     * @param messageId The string resource Id to display if the rule breaks
     */
    public final void addWarning(Rule<T> rule, int messageId) {
        addWarning(rule, mActivity.getString(messageId));
    }

    /**
     * Adds a new rule to the validation
     * If broken, the rule displays a confirmation message
     * @param rule The rule to check
     * @param message The message to display if the rule breaks
     */
    public final void addWarning(Rule<T> rule, final String message) {
        mValidator.addRule(rule);
        final Activity activity = mActivity; // Make this local so the anonymous class can reference it
        Punishment punishment = new Punishment(rule, new OnPunishListener() {
            @Override
            public void onPunish() {
                // Yes resumes with the next broken rule. No leaves the chain stopped at this rule.
                Confirmation.show(activity, message, new Confirmation.OnClickListener() {
                    @Override
                    public void onClick() {
                        validateNext();
                    }
                } );
            }
        } );
        mPunishments.add(punishment);
    }

}
