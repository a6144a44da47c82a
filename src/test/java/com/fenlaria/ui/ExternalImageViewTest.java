/*
 * Checks an image view that loads its picture from a source string. The nested subclass maps
 * "folder:NAME" sources to files in a shared folder and gives no path for any other source. The
 * test writes real PNG files of different widths and tells images apart by the width of the loaded
 * bitmap.
 */
package com.fenlaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.fenlaria.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExternalImageViewTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Reads "folder:NAME" sources from one folder; other sources have no path.
     */
    public static class FolderImageView extends ExternalImageView {
        /**
         * Static, and set before any view is built. The image loads during construction, inside
         * the super constructor, before any field of this subclass could be assigned.
         */
        static File sFolder;

        public FolderImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected String getPathFromSource(String source) {
            // substring(7) drops the seven characters of "folder:", so "folder:logo.png" becomes
            // sFolder/logo.png. Any other prefix gives null.
            return source.startsWith("folder:") ? new File(sFolder, source.substring(7)).getPath() : null;
        }
    }

    // The src attribute loads the image file; reloadImage picks up a changed file; a source
    // without a path keeps the image, and no source or an unreadable file clears it.
    @Test
    public void loadsImageFromItsSource() throws IOException {
        FolderImageView.sFolder = mTmp.getRoot();
        png("logo.png", 4);
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.src, "folder:logo.png").build();
        FolderImageView view = new FolderImageView(RuntimeEnvironment.getApplication(), attrs);
        // Loaded from the src attribute during construction: the 4-pixel PNG.
        assertEquals(4, width(view.getDrawable()));

        png("logo.png", 6);
        // The file now holds a 6-pixel image, and reloadImage reads it again.
        view.reloadImage();
        Drawable six = view.getDrawable();
        assertEquals(6, width(six));
        view.setImageSource("web:logo.png");
        // A source with no path leaves the same drawable object in place.
        assertSame(six, view.getDrawable());
        view.setImageSource("folder:missing.png");
        // A path to a file that does not exist clears the image.
        assertNull(view.getDrawable());
        // A readable image is loaded first, so clearing by a null source is seen against a set
        // image.
        view.setImageSource("folder:logo.png");
        view.setImageSource(null);
        assertNull(view.getDrawable());
    }

    private void png(String name, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(mTmp.getRoot(), name))) {
            // Square, all-transparent bitmap. PNG is lossless, so the quality of 100 has no
            // effect.
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static int width(Drawable drawable) {
        // Assumes the view holds a BitmapDrawable.
        return ((BitmapDrawable) drawable).getBitmap().getWidth();
    }
}
