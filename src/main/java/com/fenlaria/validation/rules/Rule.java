/*
 * One check on a value; returning false marks the rule broken.
 */
package com.fenlaria.validation.rules;

public interface Rule<T> {
	public boolean onRuleEnforced(T value);
}
