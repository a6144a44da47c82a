/*
 * Callback that a Punishment runs when its rule is punished.
 */
package com.fenlaria.validation.punish;

public interface OnPunishListener {
	public void onPunish();
}
