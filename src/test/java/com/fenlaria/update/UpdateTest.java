/*
 * Verifies that UpdateReceiver calls onUpdate only when the replaced package's uid includes this
 * app. It also checks that ContextMigrator runs the migrations after the given version and returns
 * the new one. The version lives in a one-element array so the anonymous receiver can change it
 * between broadcasts.
 */
package com.fenlaria.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void migratesFromTheStoredVersionOnUpdate() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> ran = new ArrayList<>();
        final ContextMigrator migrator = new ContextMigrator();
        for (final String name : new String[] {"v1", "v2", "v3"}) {
            // Migrations are added in order, and each records its name, so the list shows which
            // ones ran and in what order.
            migrator.addMigration(context -> ran.add(name));
        }
        final int[] version = {1};
        UpdateReceiver receiver = new UpdateReceiver() {
            @Override
            protected void onUpdate(Context context) {
                version[0] = migrator.migrate(context, version[0]);
            }
        };
        // Uid 1234 maps to a package list that contains this app, while uid 4321 maps only to
        // another package.
        shadowOf(app.getPackageManager()).setPackagesForUid(1234, "other.app", app.getPackageName());
        shadowOf(app.getPackageManager()).setPackagesForUid(4321, "other.app");

        // Another package's update is ignored; ours runs the migrations past version 1 once.
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED).putExtra(Intent.EXTRA_UID, 4321));
        assertEquals(1, version[0]);
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED).putExtra(Intent.EXTRA_UID, 1234));
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED).putExtra(Intent.EXTRA_UID, 1234));
        // The first matching broadcast migrates from 1 to 3 by running v2 and v3. The second finds
        // version 3, so no migration runs twice.
        assertEquals(3, version[0]);
        assertEquals("[v2, v3]", ran.toString());
    }
}
