/*
 * Checks that EventDispatcher calls listeners in the order they were added. A listener returning
 * true stops delivery only in a dispatcher built with true, and notifyListeners reports whether
 * the event was consumed.
 */
package com.fenlaria.util.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EventDispatcherTest {

    @Test
    public void deliversInOrderAndStopsOnlyWhereConsumptionIsAllowed() {
        final List<String> seen = new ArrayList<>();
        // List.add returns true, so consumer consumes every event; last negates it and never
        // consumes.
        EventListener<String> consumer = event -> seen.add("consumer " + event);
        EventListener<String> last = event -> !seen.add("last " + event);

        EventDispatcher<String> open = new EventDispatcher<>();
        open.addListener(consumer);
        open.addListener(last);
        // The default dispatcher ignores consumption: last still sees "a", and the result is
        // false.
        assertFalse(open.notifyListeners("a"));

        EventDispatcher<String> consuming = new EventDispatcher<>(true);
        consuming.addListener(consumer);
        consuming.addListener(last);
        // Here consumer stops "b" before last sees it, and the call returns true.
        assertTrue(consuming.notifyListeners("b"));
        consuming.removeListener(consumer);
        assertFalse(consuming.notifyListeners("c"));

        // A listener that removes itself leaves the rest of this round to run.
        EventDispatcher<String> changing = new EventDispatcher<>();
        changing.addListener(new EventListener<String>() {
            @Override
            public boolean onEvent(String event) {
                changing.removeListener(this);
                return false;
            }
        });
        changing.addListener(last);
        // last still receives "d" even though the first listener removed itself during this round.
        changing.notifyListeners("d");

        assertEquals("[consumer a, last a, consumer b, last c, last d]", seen.toString());
    }
}
