/*
 * Tests four caches in one pass: CloneCache through an Items subclass keyed by item id,
 * BundleCache and IntentCache storing an object under a key in a Bundle or Intent, and
 * ReferenceCache handing out integer handles.
 */
package com.fenlaria.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;

import com.fenlaria.lang.IClone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * getClone builds a new Item with the same fields; equals is not overridden, so assertEquals
     * on Items compares identity.
     */
    private static class Item implements IClone {
        final String mId;
        final int mValue;

        Item(String id, int value) {
            mId = id;
            mValue = value;
        }

        @Override
        public Object getClone() {
            return new Item(mId, mValue);
        }
    }

    /**
     * getId gives the key CloneCache files each item under, so a second a replaces the first.
     */
    private static class Items extends CloneCache<String, Item> {
        @Override
        protected String getId(Item obj) {
            return obj.mId;
        }
    }

    @Test
    public void cachesKeepOrderCloneAndResolveReferencesOnce() {
        Items items = new Items();
        Item a = new Item("a", 1);
        items.add(a);
        items.add(new Item("b", 2));
        items.add(new Item("a", 3));
        List<String> order = new ArrayList<>();
        for (Item item : items) {
            order.add(item.mId + item.mValue);
        }
        // Re-adding a moved it after b and replaced value 1 with 3.
        assertEquals("[b2, a3]", order.toString());
        // Each get returns a new clone.
        assertNotSame(items.get("a"), items.get("a"));
        assertEquals(3, items.get("a").mValue);
        items.remove("b");
        assertFalse(items.exists("b"));
        assertNull(items.get("b"));

        BundleCache bundles = new BundleCache();
        Bundle bundle = new Bundle();
        bundles.add(bundle, "k", a);
        // The same object comes back, not a clone, since Item compares by identity; a second get
        // finds nothing, so the entry is taken on read.
        assertEquals(a, bundles.get(bundle, "k"));
        assertNull(bundles.get(bundle, "k"));
        assertNull(bundles.get(bundle, "missing"));

        IntentCache intents = new IntentCache();
        Intent intent = new Intent();
        intents.add(intent, "k", a);
        assertEquals(a, intents.get(intent, "k"));
        assertNull(intents.get(intent, "k"));

        ReferenceCache references = new ReferenceCache();
        int first = references.add("x");
        // reset drops every handle, and the next add reuses the freed number.
        references.reset();
        assertNull(references.get(first));
        assertEquals(first, references.add("y"));
    }
}
