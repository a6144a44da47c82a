/*
 * Checks, through Robolectric, that SimpleArrayAdapter draws list rows and drop-down rows
 * separately. Each kind of row has its own layout and its own text function. A row view handed
 * back in is refilled rather than replaced.
 */
package com.fenlaria.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleArrayAdapterTest {

    // Rows and drop-down rows each take their text from their own display listener (toString
    // until one is set) and their own layout; a recycled row is reused with the new item's text.
    @Test
    public void rowsAndDropDownRowsShowTheirOwnText() {
        // A started activity gives the adapter a real context to inflate layouts from; the spinner
        // only serves as the parent view.
        Activity activity = Robolectric.setupActivity(Activity.class);
        Spinner spinner = new Spinner(activity);
        SimpleArrayAdapter<Integer> adapter = new SimpleArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, Arrays.asList(7, 8));
        spinner.setAdapter(adapter);
        // Before any drop-down resource or listener is set, the drop-down row still shows the
        // item's toString, here "7".
        assertEquals("7", text(adapter.getDropDownView(0, null, spinner)));

        adapter.setOnDisplayListener(n -> "#" + n);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.setOnDropDownDisplayListener(n -> "item " + n);
        TextView row = (TextView) adapter.getView(1, null, spinner);
        assertEquals("#8", text(row));
        // Passing the row back as convertView for position 0 returns the same view, with its text
        // rewritten from "#8" to "#7".
        assertSame(row, adapter.getView(0, row, spinner));
        assertEquals("#7", text(row));
        TextView drop = (TextView) adapter.getDropDownView(1, null, spinner);
        assertEquals("item 8", text(drop));
        // simple_spinner_dropdown_item inflates a CheckedTextView, which shows the drop-down
        // resource set above was used, not the row layout.
        assertTrue(drop instanceof CheckedTextView);
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }
}
