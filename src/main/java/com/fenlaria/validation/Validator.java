/*
 * Runs every added rule against one target in insertion order and returns the rules that failed;
 * an empty list means the target passed.
 */
package com.fenlaria.validation;

import com.fenlaria.validation.rules.Rule;

import java.util.ArrayList;
import java.util.List;

public class Validator<T> {
	private final List<Rule<T>> mRules = new ArrayList<>();
	
	public final void addRule(Rule<T> rule) {
		mRules.add(rule);
	}
	
	public final List<Rule<T>> validate(T target) {
		List<Rule<T>> brokenRules = new ArrayList<>();
		
		for(Rule<T> rule : mRules) {
			if(rule.onRuleEnforced(target) == false) {
				brokenRules.add(rule);
			}
		}
		
		return brokenRules;
	}
}
