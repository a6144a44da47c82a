/*
 * Draws a bitmap into a rectangle of a canvas in one of four layouts picked by Alignment.
 * drawAlignedImage clips the canvas to the bounds, creates one filtering Paint and passes both to
 * a single private helper, then restores the canvas, so whatever the helper draws outside the
 * bounds is cut off and the clip does not outlast the call.
 */
package com.fenlaria.render;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

public class BackgroundImage {

    public enum Alignment { CENTER, STRETCH, TILE, FIT };

    /**
     * The offset is computed in integer arithmetic before it becomes a float, so an odd difference
     * rounds toward zero: bounds 100 wide and a bitmap 51 wide give (100 - 51) / 2 = 24. A bitmap
     * larger than the bounds gets a negative offset and is cropped by the clip.
     */
    private static void drawCenteredImage(Canvas canvas, Bitmap bitmap, Rect bounds, Paint paint) {
        float left = bounds.left + (bounds.width() - bitmap.getWidth()) / 2;
        float top = bounds.top + (bounds.height() - bitmap.getHeight()) / 2;
        canvas.drawBitmap(bitmap, left, top, paint);
    }

    private static void drawTiledImage(Canvas canvas, Bitmap bitmap, Rect bounds, Paint paint) {
        // The shader repeats the bitmap in both directions and fills the whole bounds rectangle
        // with it; the Paint is created per call, so the shader does not carry over to other
        // drawing.
        Shader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        paint.setShader(shader);
        canvas.drawRect(bounds, paint);
    }

    private static void drawFitImage(Canvas canvas, Bitmap bitmap, Rect bounds, Paint paint) {
        int bmWidth = bitmap.getWidth();
        int bmHeight = bitmap.getHeight();
        int boundsWidth = bounds.width();
        int boundsHeight = bounds.height();
        float xScale = (float) boundsWidth / bmWidth;
        float yScale = (float) boundsHeight / bmHeight;
        // Takes the smaller scale so the whole bitmap fits while keeping its aspect ratio, then
        // centres it: bounds 200x100 and a 100x100 bitmap give scale 1, left offset 50 and top
        // offset 0.
        float scale = (xScale > yScale) ? yScale : xScale;
        float left = bounds.left + (boundsWidth - (bmWidth * scale)) / 2;
        float top = bounds.top + (boundsHeight - (bmHeight * scale)) / 2;
        Matrix matrix = new Matrix();
        // Scale comes before translation so the offsets are applied in canvas units and are not
        // themselves scaled.
        matrix.postScale(scale, scale);
        matrix.postTranslate(left, top);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    private static void drawStretchedImage(Canvas canvas, Bitmap bitmap, Rect bounds, Paint paint) {
        // A null source rectangle means the whole bitmap, scaled to the bounds without keeping its
        // aspect ratio.
        canvas.drawBitmap(bitmap, null, bounds, paint);
    }

    public static void drawAlignedImage(Canvas canvas, Bitmap bitmap, Rect bounds,
                                        Alignment alignment) {
        canvas.save();
        canvas.clipRect(bounds);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        switch (alignment) {
            case CENTER:
                drawCenteredImage(canvas, bitmap, bounds, paint);
                break;

            case STRETCH:
                drawStretchedImage(canvas, bitmap, bounds, paint);
                break;

            case TILE:
                drawTiledImage(canvas, bitmap, bounds, paint);
                break;

            case FIT:
                drawFitImage(canvas, bitmap, bounds, paint);
                break;

            default:
                break;
        }
        canvas.restore();
    }
}
