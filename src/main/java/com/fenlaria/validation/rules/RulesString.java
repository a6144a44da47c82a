/*
 * Ready-made string rules and factories for length, regex and equality checks; every rule calls a
 * method on the value, so a null value throws.
 */
package com.fenlaria.validation.rules;

public abstract class RulesString {
	public static final Rule<String> RULE_NOT_EMPTY = new Rule<String>() {
		@Override
		public boolean onRuleEnforced(String value) {
			return value.length() > 0;
		}
	};
	
	public static final Rule<String> RULE_NOT_BLANK = new Rule<String>() {
		@Override
		public boolean onRuleEnforced(String value) {
			// Whitespace-only strings such as three spaces fail here but pass RULE_NOT_EMPTY.
			return value.trim().length() > 0;
		}
	};
	
	public static final Rule<String> RULE_MATCH(final String strRegex) {
		return new Rule<String>() {
			@Override
			public boolean onRuleEnforced(String value) {
				// String.matches needs the whole value to match, so regex "a" rejects "ab".
				return value.matches(strRegex);
			}
		};
	}
	
	public static final Rule<String> RULE_NOT_MATCH(final String strRegex) {
		return new Rule<String>() {
			@Override
			public boolean onRuleEnforced(String value) {
				return value.matches(strRegex) == false;
			}
		};
	}
	
	public static final Rule<String> RULE_MIN(final int iMin) {
		return new Rule<String>() {
			@Override
			public boolean onRuleEnforced(String value) {
				// Length counts UTF-16 chars; with iMin 3, "abc" passes and "ab" fails.
				return value.length() >= iMin;
			}
		};
	}
	
	public static final Rule<String> RULE_MAX(final int iMax) {
		return new Rule<String>() {
			@Override
			public boolean onRuleEnforced(String value) {
				// With iMax 3, "abcd" fails.
				return value.length() <= iMax;
			}
		};
	}
	
	public static final Rule<String> RULE_EQUAL(final String strMatch) {
		return new Rule<String>() {
			@Override
			public boolean onRuleEnforced(String value) {
				return value.equals(strMatch);
			}
		};
	}
	
	public static final Rule<String> RULE_NOT_EQUAL(final String strMatch) {
		return new Rule<String>() {
			@Override
			public boolean onRuleEnforced(String value) {
				return value.equals(strMatch) == false;
			}
		};
	}
	
	/**
	 * The empty string passes, since * allows zero letters.
	 */
	public static final Rule<String> RULE_ALPHA = RULE_MATCH("^[a-zA-Z]*$");
	/**
	 * A non-empty value must start with a letter: "a1" passes, "1a" fails, and "" passes.
	 */
	public static final Rule<String> RULE_ALPHANUMERIC = RULE_MATCH("^([a-zA-Z][a-zA-Z0-9]*)?$");
}
