/*
 * Factories that build rules comparing an Integer against a bound captured when the rule is made.
 */
package com.fenlaria.validation.rules;

public class RulesInteger {
	public static final Rule<Integer> RULE_LESS_THAN(final int iValue) {
		return new Rule<Integer>() {
			@Override
			public boolean onRuleEnforced(Integer value) {
				// Unboxing a null value throws NullPointerException; strict, so with iValue 5, 4
				// passes and 5 fails.
				return value.intValue() < iValue;
			}
		};
	}
	
	public static final Rule<Integer> RULE_LESS_THAN_OR_EQUAL_TO(final int iValue) {
		return new Rule<Integer>() {
			@Override
			public boolean onRuleEnforced(Integer value) {
				// Inclusive: with iValue 5, 5 passes and 6 fails.
				return value.intValue() <= iValue;
			}
		};
	}
	
	public static final Rule<Integer> RULE_GREATER_THAN(final int iValue) {
		return new Rule<Integer>() {
			@Override
			public boolean onRuleEnforced(Integer value) {
				// Strict: with iValue 5, 6 passes and 5 fails.
				return value.intValue() > iValue;
			}
		};
	}
	
	public static final Rule<Integer> RULE_GREATER_THAN_OR_EQUAL_TO(final int iValue) {
		return new Rule<Integer>() {
			@Override
			public boolean onRuleEnforced(Integer value) {
				// Inclusive: with iValue 5, 5 passes.
				return value.intValue() >= iValue;
			}
		};
	}
}
