/*
 * Pairs a rule with the callback to run for it; the rule is the lookup key in Punishments.
 */
package com.fenlaria.validation.punish;

import com.fenlaria.validation.rules.Rule;

public class Punishment {
	private final Rule<?> mRule;
	private final OnPunishListener mOnPunishListener;
	
	public Punishment(Rule<?> rule, OnPunishListener onPunishListener) {
		this.mRule = rule;
		this.mOnPunishListener = onPunishListener;
	}
	
	public void punish() {
		mOnPunishListener.onPunish();
	}
	
	public Rule<?> getRule() {
		return mRule;
	}
}
