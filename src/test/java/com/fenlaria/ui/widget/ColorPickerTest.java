/*
 * Checks the color picker dialog. The test inflates the picker from a layout found by name, with a
 * starting color and a callback that collects picked colors. It reads tiles by row and column from
 * the container, then checks the current-color mark, a pick by tapping a tile, and closing with
 * the negative button.
 */
package com.fenlaria.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.fenlaria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

    // The tile of the current color is marked; a picked tile reports its color and closes the
    // dialog, and the negative button closes it reporting nothing.
    @Test
    public void pickingATileReportsItsColor() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Layout id looked up by name. getIdentifier returns 0 when no such layout exists.
        int layout = activity.getResources().getIdentifier("color_picker", "layout", activity.getPackageName());
        List<Integer> picked = new ArrayList<>();

        // 0xff00ff00 is the current color, so its tile is the one to be marked.
        ColorPicker picker = new ColorPicker(activity, layout, 0xff00ff00, picked::add);
        picker.show();
        ColorPicker.ColorTile red = tile(picker, 0, 0);
        assertEquals(0xffff0000, red.getColor());
        assertFalse(red.isCurrent());
        // The marked tile, at row 0 and column 1, is the one holding the current color.
        assertTrue(tile(picker, 0, 1).isCurrent());
        assertFalse(tile(picker, 1, 0).isCurrent());
        red.performClick();
        // A tap reports the tile's color exactly once and dismisses the dialog.
        assertEquals(Arrays.asList(0xffff0000), picked);
        assertFalse(picker.isShowing());

        picked.clear();
        // A new picker, because the first one has been dismissed.
        picker = new ColorPicker(activity, layout, 0xff00ff00, picked::add);
        picker.show();
        picker.findViewById(R.id.negative).performClick();
        assertFalse(picker.isShowing());
        assertEquals(Collections.emptyList(), picked);
    }

    private static ColorPicker.ColorTile tile(ColorPicker picker, int row, int column) {
        ViewGroup container = picker.findViewById(R.id.container);
        // The container's children are rows, and each row is a ViewGroup of tiles.
        return (ColorPicker.ColorTile) ((ViewGroup) container.getChildAt(row)).getChildAt(column);
    }
}
