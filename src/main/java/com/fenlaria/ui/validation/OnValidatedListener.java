package com.fenlaria.ui.validation;

/**
 * In a ValidationGroup, each member's call advances the group to its next validation.
 */
public interface OnValidatedListener {

    /**
     * Runs immediately after validation has finished
     */
    public void onValidated();

}
