/*
 * Tests GunzipService.decompress on files in a temporary folder, with each call run through
 * Services.call after Host.boot. The four-argument form with true removes the archive after
 * writing the output, and a missing source maps to ERROR_SOURCE_MISSING.
 */
package com.fenlaria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fenlaria.host.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GunzipServiceTest {

    @Rule
    public final TemporaryFolder mTemp = new TemporaryFolder();

    @Before
    public void setUp() {
        Host.boot();
    }


    @Test
    public void decompressesAndDeletesArchive() throws Exception {
        byte[] text = "some text, some text, some text".getBytes(StandardCharsets.UTF_8);
        File gzip = mTemp.newFile("a.gz");
        Files.write(gzip.toPath(), Services.gzip(text));
        File out = new File(mTemp.getRoot(), "a");

        Services.call(() -> GunzipService.decompress(Host.app(), gzip.getPath(), out.getPath(), true));

        assertArrayEquals(text, Files.readAllBytes(out.toPath()));
        // The true argument is what removes the archive; only the output stays.
        assertFalse(gzip.exists());
    }


    @Test
    public void missingSource() throws Exception {
        String path = new File(mTemp.getRoot(), "none.gz").getPath();

        // The source file was never created, so the call must fail with this code.
        assertEquals(GunzipService.ERROR_SOURCE_MISSING,
                Services.errorCode(() -> GunzipService.decompress(Host.app(), path, path + ".out")));
    }
}
