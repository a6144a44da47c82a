/*
 * Exercises the FSUtils file helpers in the Robolectric app's files directory and TaskInfo lookups
 * against a shadowed ActivityManager task list. The file test is one sequence, so later steps rely
 * on files made by earlier ones: copy, rename, raw resource export, object storage and deletion.
 */
package com.fenlaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {

    @Test
    public void copiesRenamesStoresAndDeletesFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = app.getFilesDir();
        File source = new File(dir, "log.txt");
        Files.write(source.toPath(), "text".getBytes(StandardCharsets.UTF_8));
        String copy = new File(dir, "copy.txt").getPath();

        // A copy never overwrites, and a rename picks the first free numbered name.
        assertTrue(FSUtils.copyFile(source.getPath(), copy));
        // A copy onto an existing target returns false, and a copy from a source that does not
        // exist also returns false.
        assertFalse(FSUtils.copyFile(source.getPath(), copy));
        assertFalse(FSUtils.copyFile(new File(dir, "none").getPath(), new File(dir, "other").getPath()));
        assertEquals("text", new String(Files.readAllBytes(new File(copy).toPath()), StandardCharsets.UTF_8));
        assertEquals(new File(dir, "copy1.txt").getPath(), FSUtils.renameFile(copy, "copy", "txt"));
        // Once copy.txt has been renamed, the same call returns null.
        assertNull(FSUtils.renameFile(copy, "copy", "txt"));

        String icon = new File(dir, "icon").getPath();
        // Only a non-empty output file is checked; the resource's contents are not compared.
        assertTrue(FSUtils.copyRawResource(app, com.fenlaria.mms.R.drawable.notification_icon, icon));
        assertTrue(new File(icon).length() > 0);

        HashMap<String, Integer> map = new HashMap<>();
        map.put("a", 1);
        String stored = new File(dir, "map.bin").getPath();
        assertTrue(FSUtils.saveObject(stored, map));
        // A HashMap round-trips through saveObject and loadObject with equal contents, and loading
        // from a missing file gives null.
        assertEquals(map, FSUtils.loadObject(stored));
        assertNull(FSUtils.loadObject(new File(dir, "none").getPath()));

        // Every path is tried even after a missing one.
        assertFalse(FSUtils.deleteFiles(Arrays.asList(new File(dir, "none").getPath(), stored, icon)));
        assertFalse(new File(stored).exists() || new File(icon).exists());
    }

    @Test
    public void findsRunningTasks() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.id = 3;
        ActivityManager.RunningTaskInfo back = new ActivityManager.RunningTaskInfo();
        back.id = 5;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(front, back));

        // The first task in the list counts as the active one. getTask matches by id and returns
        // null for an id not in the list.
        assertEquals(3, TaskInfo.getActiveTask(app).id);
        assertEquals(back, TaskInfo.getTask(app, 5));
        assertNull(TaskInfo.getTask(app, 9));
    }
}
