package com.fenlaria.ui.validation;

import com.fenlaria.lang.Getter;
import com.fenlaria.validation.Validator;
import com.fenlaria.validation.punish.OnPunishListener;
import com.fenlaria.validation.punish.Punishment;
import com.fenlaria.validation.punish.Punishments;
import com.fenlaria.validation.rules.Rule;

import java.util.List;

public class Validation<T> {

    /**
     * The minimum level of offense for validation rules
     */
    public static final int WARNING = 0;

    /**
     * The maximum level of offense for validation rules
     */
    public static final int ERROR = 1;

    //
    // Member variables
    //

    private final Getter<T> mTarget;
    private OnValidatedListener mOnValidatedListener;

    protected final Validator<T> mValidator;
    protected final Punishments mPunishments;

    /**
     * Holds the broken rules from the last validate and a cursor into them. Both are replaced on
     * each validate call.
     */
    private List<Rule<T>> mBrokenRules;
    private int iNextRule;


    //
    // Constructors
    //

    /**
     * Creates a new validation
     * @param getter A value returner to validate
     */
    public Validation(Getter<T> getter) {
        mTarget = getter;
        mValidator = new Validator<T>();
        mPunishments = new Punishments();
    }


    //
    // Public methods
    //

    /**
     * Adds an on-validated listener
     * @param onValidatedListener The listener to set
     */
    public final void setOnValidatedListener(OnValidatedListener onValidatedListener) {
        mOnValidatedListener = onValidatedListener;
    }

    /**
     * Adds a new rule to the validation
     * @param rule The rule to check
     * @param listener The listener to run if the rule breaks
     */
    public final void addRule(Rule<T> rule, OnPunishListener listener) {
        mValidator.addRule(rule);
        mPunishments.add(new Punishment(rule, listener));
    }

    /**
     * Validates the target
     * Broken rules are first determined.  Each rule has an associated {@link OnPunishListener}
     *     that is run in succession.  If all rules don't break, the
     *     {@link OnValidatedListener#onValidated()} method is called
     *     on the listener if it exists
     */
    public final void validate() {
        mBrokenRules = mValidator.validate(mTarget.get());
        iNextRule = 0;
        // With no broken rules this reaches the on-validated listener at once.
        validateNext();
    }

    /**
     * Resumes a validation test
     * Technically, this method is supposed to only be called in the context of an
     *     {@link OnPunishListener}.  But just in case, it is implemented to do
     *     the same thing that the broken rule procedure is doing.
     */
    protected final void validateNext() {
        // Requires validate to have run first, since validate sets mBrokenRules. Each call handles
        // one broken rule. The next rule waits until a punishment calls this again.
        if (iNextRule < mBrokenRules.size()) {
            Rule<T> rule = mBrokenRules.get(iNextRule++);
            mPunishments.punish(rule);
        } else {
            runOnValidatedListener();
        }
    }

    /**
     * Runs an on-validated listener, if it exists
     */
    private final void runOnValidatedListener() {
        if (mOnValidatedListener != null) {
            mOnValidatedListener.onValidated();
        }
    }

}
