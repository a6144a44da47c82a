/*
 * Holds listeners in registration order and hands each event to them in turn, optionally stopping
 * at the first listener that reports the event consumed.
 */
package com.fenlaria.util.events;

import java.util.ArrayList;
import java.util.List;

public class EventDispatcher<T> implements EventRegistry<T>, EventNotifier<T> {

	private final List<EventListener<T>> mListeners;
	private final boolean mIsConsumptionAllowed;
	
	public EventDispatcher() {
		this(false);
	}
	
	public EventDispatcher(boolean isConsumptionAllowed) { 
		mListeners = new ArrayList<EventListener<T>>();
		mIsConsumptionAllowed = isConsumptionAllowed;
	}

	public void addListener(EventListener<T> listener) {
		// Duplicates are kept, so one listener added twice is called twice per event.
		mListeners.add(listener);
	}

	public void removeListener(EventListener<T> listener) {
		mListeners.remove(listener);
	}
	
	
	public boolean notifyListeners(T event) {
		boolean consumed = false;
		
		// A copy, so listeners may add or remove listeners from onEvent.
		for(EventListener<T> listener : new ArrayList<EventListener<T>>(mListeners)) {
			
			// With consumption off, every listener runs and false is returned even when some
			// return true; with it on, the first true ends delivery and returns true.
			if(listener.onEvent(event) && mIsConsumptionAllowed) {
				consumed = true;
				break;
			}
		}
		
		return consumed;
	}
}
