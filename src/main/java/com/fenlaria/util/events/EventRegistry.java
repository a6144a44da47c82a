/*
 * Lets listeners subscribe to and unsubscribe from events.
 */
package com.fenlaria.util.events;

public interface EventRegistry<T> {
	public void addListener(EventListener<T> listener);
	public void removeListener(EventListener<T> listener);
}
