/*
 * Callback for one event; true reports the event consumed.
 */
package com.fenlaria.util.events;

public interface EventListener<T> {
	public boolean onEvent(T event);
}
