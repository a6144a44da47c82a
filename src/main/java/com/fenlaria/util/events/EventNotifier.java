/*
 * Delivers an event to listeners, returning whether it was consumed.
 */
package com.fenlaria.util.events;

public interface EventNotifier<T> {
	public boolean notifyListeners(T event);
}
