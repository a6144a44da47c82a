package com.fenlaria.ui.validation;

import java.util.ArrayList;
import java.util.List;

public class ValidationGroup implements OnValidatedListener {

    //
    // Member variables
    //

    private final OnValidatedListener mOnValidatedListener;

    private final List<Validation<?>> mValidations;
    private int iNextValidation;


    //
    // Constructors
    //

    /**
     * Creates a new validation group
     * @param onValidatedListener The on-validated listener to call after all are validated
     */
    public ValidationGroup(OnValidatedListener onValidatedListener) {
        mOnValidatedListener = onValidatedListener;
        mValidations = new ArrayList<Validation<?>>();
    }


    //
    // Public methods
    //

    /**
     * Adds a validation to the group.  Allows for any class type.
     * @param validation The validation to add
     */
    public final void add(Validation<?> validation) {
        // Replaces any listener the validation already had, so its completion advances the group
        // instead.
        validation.setOnValidatedListener(this);
        mValidations.add(validation);
    }

    /**
     * Starts validation for all validations
     * Validation is called sequentially on each validation.  After all validations are complete,
     *     the on-validated listener is called
     */
    public final void validate() {
        // Restarts from the first validation on every call.
        iNextValidation = 0;
        validateNext();
    }

    /**
     * (From {@link OnValidatedListener}) Asks for the next validation to validate
     * This method is not meant to be called by the client
     */
    @Override
    public final void onValidated() {
        validateNext();
    }

    /**
     * Validates the next in the list
     * Since {@link #onValidated()} is called after each validation, this method is called to
     *     throw the next validation to validate.  Once all have been validated, the
     *     on-validated listener is called
     */
    private final void validateNext() {
        // Each member starts only after the previous one reaches onValidated. A member stopped on
        // a broken rule leaves the group waiting, and the final listener is not called.
        if (iNextValidation < mValidations.size()) {
            Validation<?> validation = mValidations.get(iNextValidation++);
            if (validation != null) {
                validation.validate();
            }
        } else {
            mOnValidatedListener.onValidated();
        }
    }

}
