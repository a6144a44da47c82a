/*
 * Maps rules to punishments and runs the one registered for a given rule.
 */
package com.fenlaria.validation.punish;

import com.fenlaria.validation.rules.Rule;

import java.util.HashMap;

public class Punishments {
	private final HashMap<Rule<?>, Punishment> mPunishments = new HashMap<>();
	
	public void add(Punishment punishment) {
		// A second punishment for the same rule replaces the first.
		mPunishments.put(punishment.getRule(), punishment);
	}
	
	public void punish(Rule<?> rule) {
		final Punishment punishment = mPunishments.get(rule);
		
		// Rules with no registered punishment are ignored.
		if(punishment != null) {
			punishment.punish();
		}
	}
}
