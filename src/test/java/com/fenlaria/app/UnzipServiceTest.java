/*
 * Tests UnzipService.unzip on archives built by the zip helper, where each file entry holds its
 * own name as content, so reading an extracted file back shows which entry landed at which path.
 * One test covers nested paths with and without directory entries, the other an entry whose name
 * climbs above the destination.
 */
package com.fenlaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlaria.host.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnzipServiceTest {

    @Rule
    public final TemporaryFolder mTemp = new TemporaryFolder();

    @Before
    public void setUp() {
        Host.boot();
    }


    @Test
    public void extractsEntries() throws Exception {
        // notes/ has no entry of its own.
        File zip = zip("d/", "d/b.txt", "a.txt", "notes/one.txt");
        File out = mTemp.newFolder("out");

        Services.call(() -> UnzipService.unzip(Host.app(), zip.getPath(), out.getPath()));

        assertEquals("d/b.txt", read(new File(out, "d/b.txt")));
        assertEquals("a.txt", read(new File(out, "a.txt")));
        // notes/one.txt is extracted although no entry creates notes/, so the service makes parent
        // directories itself.
        assertEquals("notes/one.txt", read(new File(out, "notes/one.txt")));
    }


    @Test
    public void skipsEntryOutsideDestination() throws Exception {
        // ../outside.txt resolves to the temporary root, the parent of out.
        File zip = zip("../outside.txt", "inside.txt");
        File out = mTemp.newFolder("out");

        Services.call(() -> UnzipService.unzip(Host.app(), zip.getPath(), out.getPath()));

        assertFalse(new File(mTemp.getRoot(), "outside.txt").exists());
        // The bad entry is skipped, not fatal: the entry after it is still extracted.
        assertTrue(new File(out, "inside.txt").exists());
    }


    /**
     * An archive of the named entries, each file holding its own name; a name ending in / is a
     * directory.
     */
    private File zip(String... names) throws IOException {
        // TemporaryFolder.newFile fails on an existing name, so this helper can run only once per
        // test.
        File file = mTemp.newFile("in.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // Directory entries get no data.
                if (!name.endsWith("/")) {
                    zip.write(name.getBytes(StandardCharsets.UTF_8));
                }
                zip.closeEntry();
            }
        }
        return file;
    }


    private static String read(File file) throws IOException {
        // Decoded as UTF-8, the charset the helper wrote the names in.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
