/*
 * Tests RectangularPrism's text and Parcel round trips and its box arithmetic, where the first
 * three constructor values are the low corner and the last three the high one.
 */
package com.fenlaria.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RectangularPrismTest {

    @Test
    public void flattensAndParcelsBack() {
        RectangularPrism prism = new RectangularPrism(-1, 2, -3, 4, 5, 6);
        // Six integers, space separated, in constructor order.
        assertEquals("-1 2 -3 4 5 6", prism.flattenToString());
        assertEquals(prism, RectangularPrism.unflattenFromString(prism.flattenToString()));
        // Exactly six values are needed; five or seven give null.
        assertNull(RectangularPrism.unflattenFromString("1 2 3 4 5"));
        assertNull(RectangularPrism.unflattenFromString("1 2 3 4 5 6 7"));

        Parcel parcel = Parcel.obtain();
        prism.writeToParcel(parcel, 0);
        // Rewound before reading, or the creator would start past the written data.
        parcel.setDataPosition(0);
        assertEquals(prism, RectangularPrism.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void intersectsAndUnitesBoxes() {
        RectangularPrism a = new RectangularPrism(0, 0, 0, 10, 10, 10);
        // Touching faces do not overlap, and a failed intersect leaves the prism as it was.
        assertEquals(false, a.intersect(10, 0, 0, 20, 10, 10));
        assertEquals(new RectangularPrism(0, 0, 0, 10, 10, 10), a);
        // Per axis, the max of the lows and the min of the highs: x 5..10, y 0..5, z 5..10.
        assertEquals(true, a.intersect(5, -5, 5, 15, 5, 15));
        assertEquals(new RectangularPrism(5, 0, 5, 10, 5, 10), a);
        // The high edge is excluded: x = 10 lies outside, x = 9 inside.
        assertEquals(false, a.contains(10, 0, 5));
        assertEquals(true, a.contains(9, 4, 9));

        // An empty prism is replaced, not stretched, by a union.
        RectangularPrism empty = new RectangularPrism(100, 100, 100, 100, 100, 100);
        empty.union(a);
        assertEquals(a, empty);
        a.union(0, 0, 0, 1, 1, 1);
        // Union takes the per-axis min of lows and max of highs: 0,0,0 to 10,5,10.
        assertEquals(new RectangularPrism(0, 0, 0, 10, 5, 10), a);
    }
}
