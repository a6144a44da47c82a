/*
 * Checks the file picker activity. The test builds a folder tree, starts the picker from a parent
 * activity with a root and a filename pattern, and then builds the picker from the intent it
 * started. It then checks the listed rows and the path that comes back after a row is tapped.
 */
package com.fenlaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlaria.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ActivityFileSetTest {

    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    // The list holds the matching files under the root, subfolders included, in name order
    // ignoring case, each row with name, size in whole KB and path below the root; tapping a row
    // returns that file's path to the caller.
    @Test
    public void pickingAFileReturnsItsPath() throws IOException {
        File root = mTmp.getRoot();
        // Sizes are chosen to show whole-KB truncation: 3000 bytes is 2.93 KB and shows "2 KB",
        // 1500 is 1.46 KB and shows "1 KB", and 0 shows "0 KB".
        write(root, "b.mp3", 1500);
        write(root, "A.mp3", 3000);
        // Does not match the mp3 pattern, so it must not be listed.
        write(root, "notes.txt", 10);
        new File(root, "sub").mkdir();
        // Lies in a subfolder, so it checks that the search descends and that the row shows the
        // path below the root.
        write(root, "sub/c.mp3", 0);

        Activity parent = Robolectric.setupActivity(Activity.class);
        // The patterns are regular expressions. Request code 7 must come back on the started
        // request.
        ActivityFileSet.start(parent, 7, root.getPath(), new String[] {"\\.mp3$"});
        ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
        assertEquals(7, request.requestCode);
        // Building from the captured intent gives the picker exactly the extras that start put
        // there.
        ActivityFileSet picker = Robolectric.buildActivity(ActivityFileSet.class, request.intent).setup().get();
        ListView list = picker.getListView();
        assertEquals(3, list.getCount());
        assertRow(list.getChildAt(0), "A.mp3", "2 KB", "/A.mp3");
        assertRow(list.getChildAt(1), "b.mp3", "1 KB", "/b.mp3");
        assertRow(list.getChildAt(2), "c.mp3", "0 KB", "/sub/c.mp3");

        // Position 2 is the row of sub/c.mp3.
        shadowOf(list).performItemClick(2);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result is the full path under the root, not the "/sub/c.mp3" shown in the row.
        assertEquals(new File(root, "sub/c.mp3").getPath(),
                ActivityFileSet.getResultPath(shadowOf(picker).getResultIntent()));
    }

    private static void write(File root, String name, int size) throws IOException {
        // The bytes are all zero. Only the file's length matters to the listing.
        Files.write(new File(root, name).toPath(), new byte[size]);
    }

    private static void assertRow(View row, String name, String size, String path) {
        assertEquals(name, ((TextView) row.findViewById(R.id.file_name)).getText().toString());
        assertEquals(size, ((TextView) row.findViewById(R.id.file_size)).getText().toString());
        assertEquals(path, ((TextView) row.findViewById(R.id.file_path)).getText().toString());
    }
}
