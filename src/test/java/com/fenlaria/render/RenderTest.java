/*
 * Draws with the render helpers onto real bitmaps and checks the result by sampling pixels. NATIVE
 * graphics mode makes Robolectric compute actual pixels and font metrics. One test places a
 * half-red, half-blue image with each BackgroundImage alignment. The other covers RenderText
 * wrapping, shrinking, centred drawing and line joining with a single Paint whose text size the
 * helpers change, so the test resets that size where needed.
 */
package com.fenlaria.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderTest {

    // Each alignment places the image (left half red, right half blue) inside the bounds only.
    @Test
    public void backgroundImageAlignments() {
        Bitmap image = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        Canvas half = new Canvas(image);
        // Clipping to the right half before drawColor paints only x 25 to 49 blue, leaving x 0 to
        // 24 red.
        half.clipRect(25, 0, 50, 50);
        half.drawColor(Color.BLUE);

        Bitmap center = draw(image, new Rect(0, 0, 100, 100), BackgroundImage.Alignment.CENTER);
        // Centre: the 50x50 image in a 100x100 box spans x 25 to 75, red up to 50, so x 30 is red,
        // x 70 blue, and x 20 and 80 stay transparent (0).
        assertPixels(center, 0, 20, 50, Color.RED, 30, 50, Color.BLUE, 70, 70, 0, 80, 50);

        Bitmap stretch = draw(image, new Rect(10, 10, 110, 30), BackgroundImage.Alignment.STRETCH);
        // Stretch: the image fills 10..110 by 10..30, red to x 60, so (15,28) is red, (105,12)
        // blue, and x 5 and 115 lie outside.
        assertPixels(stretch, 0, 5, 20, Color.RED, 15, 28, Color.BLUE, 105, 12, 0, 115, 20);

        Bitmap fit = draw(image, new Rect(0, 0, 200, 100), BackgroundImage.Alignment.FIT);
        // Fit: the largest square in 200x100 is 100x100, centred at x 50..150 with red to x 100,
        // so x 55 is red, 145 blue, and 45 and 155 are empty.
        assertPixels(fit, 0, 45, 50, Color.RED, 55, 5, Color.BLUE, 145, 95, 0, 155, 50);

        Bitmap tile = draw(image, new Rect(0, 0, 120, 60), BackgroundImage.Alignment.TILE);
        // Tile: copies repeat every 50 pixels and are cut at 120x60, so (60,55) is red in the
        // second row and column, (85,10) blue, and (125,10) and (10,65) are outside.
        assertPixels(tile, Color.RED, 60, 55, Color.BLUE, 85, 10, 0, 125, 10, 0, 10, 65);
    }

    // Words wrap to the width, "//" forces a break, text too tall for the height is shrunk to the
    // largest size that fits, and drawCentered draws it centred at the top or bottom.
    @Test
    public void renderTextWrapsShrinksAndCentres() {
        Paint paint = new Paint();
        paint.setTextSize(40);
        // One pixel wider than "one two" measures, so that pair fits on one line and adding "
        // three" does not.
        int width = (int) paint.measureText("one two") + 1;
        assertEquals(Arrays.asList("one two", "three"), RenderText.wrapText("one two three", paint, width));
        // Each "//" ends a line, and a trailing one leaves a final empty line.
        assertEquals(Arrays.asList("one", "two", ""), RenderText.wrapText("one//two//", paint, width));
        assertEquals(40f, paint.getTextSize(), 0f);

        // Room for only 1.5 line spacings at size 40, too little for two forced lines, so
        // shrinkText has to lower the size.
        int height = (int) (paint.getFontSpacing() * 1.5f);
        assertEquals(Arrays.asList("one", "two"), RenderText.shrinkText("one//two", paint, 200, height));
        float size = paint.getTextSize();
        assertTrue(size < 40 && 2 * paint.getFontSpacing() <= height);
        // One point larger no longer fits two lines, which shows shrinkText did not stop a whole
        // point or more below the best size.
        paint.setTextSize(size + 1);
        assertTrue(2 * paint.getFontSpacing() > height);

        for (boolean above : new boolean[] {true, false}) {
            // Reset on each pass so both the top and the bottom case start at size 40.
            paint.setTextSize(40);
            Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            Rect block = RenderText.drawCentered(new Canvas(bitmap), null, "one//two", paint, true, above);
            int blockHeight = (int) (2 * paint.getFontSpacing());
            // The block spans the full width and two line spacings, at the top when above is true
            // and against the 200-pixel bottom edge otherwise.
            assertEquals(above ? new Rect(0, 0, 200, blockHeight) : new Rect(0, 200 - blockHeight, 200, 200), block);
            Rect ink = ink(bitmap);
            // The Rect's own text is the message, so a failure shows where the drawn pixels
            // actually landed.
            assertTrue(ink.toString(), !ink.isEmpty() && block.contains(ink) && Math.abs(ink.centerX() - 100) <= 2);
        }
        // Each line is trimmed of outer spaces before lines are joined with newlines.
        assertEquals("one\ntwo", RenderText.joinLines(Arrays.asList(" one", "two ")));
    }

    private static Bitmap draw(Bitmap image, Rect bounds, BackgroundImage.Alignment alignment) {
        Bitmap target = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        BackgroundImage.drawAlignedImage(canvas, image, bounds, alignment);
        // Whatever clipping drawAlignedImage applies must be undone, leaving the whole 200x200
        // target as the clip.
        assertEquals(new Rect(0, 0, 200, 200), canvas.getClipBounds());
        return target;
    }

    // Pairs of colour then x, y.
    private static void assertPixels(Bitmap bitmap, int... colorXY) {
        // Each group of three is colour, x and y; a colour of 0 means the pixel must stay fully
        // transparent.
        for (int i = 0; i < colorXY.length; i += 3) {
            assertEquals("at " + colorXY[i + 1] + "," + colorXY[i + 2], colorXY[i],
                    bitmap.getPixel(colorXY[i + 1], colorXY[i + 2]));
        }
    }

    private static Rect ink(Bitmap bitmap) {
        Rect ink = new Rect();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != 0) {
                    // Union grows the box to cover each non-transparent pixel; a bitmap with
                    // nothing drawn leaves the Rect empty.
                    ink.union(x, y, x + 1, y + 1);
                }
            }
        }
        return ink;
    }
}
