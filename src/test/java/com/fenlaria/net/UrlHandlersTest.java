/*
 * Exercises the two URL handlers end to end under Robolectric. A file written under the external
 * storage root is read back through an ExternalProtocol URL. Entries of a tar archive stored there
 * are read through TarProtocol URLs whose archive part is itself an ExternalProtocol URL string.
 * install() must run before any such URL is built, because it registers the one stream handler
 * factory the JVM accepts.
 */
package com.fenlaria.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Environment;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UrlHandlersTest {

    /**
     * The library has no installer: its caller installs the handlers, and the JVM takes a factory
     * only once, so one install serves every run of this class.
     */
    private static boolean sInstalled;

    private static synchronized void install() {
        if (!sInstalled) {
            // Both helpers return null before the factory is set; these asserts run only on the
            // first call, because the flag skips the whole block afterwards.
            assertNull(ExternalProtocol.toURL("/a.txt"));
            assertNull(TarProtocol.toURL("file:/a.tar", "x"));
            // Returning null for any other protocol lets the JVM fall back to its built-in
            // handlers for file, http and the rest.
            URL.setURLStreamHandlerFactory(protocol -> ExternalProtocol.PROTOCOL.equals(protocol)
                    ? new ExternalProtocol()
                    : TarProtocol.PROTOCOL.equals(protocol) ? new TarProtocol() : null);
            sInstalled = true;
        }
    }

    private static String read(InputStream in) throws Exception {
        // The try-with-resources closes the caller's stream even when reading fails, so every
        // stream opened by the test is released.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void readsExternalFilesAndTarEntries() throws Exception {
        install();
        File root = Environment.getExternalStorageDirectory();
        Files.write(new File(root, "note.txt").toPath(), "note".getBytes(StandardCharsets.UTF_8));
        // Two entries, one nested under a directory, so lookup is checked for both a top-level
        // name and a path.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(new File(root, "a.tar")))) {
            for (String name : new String[] {"one.txt", "img/two.txt"}) {
                byte[] data = ("data of " + name).getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(name);
                // The size must be set before putArchiveEntry, because the tar header records it
                // and closeArchiveEntry checks that exactly that many bytes were written.
                entry.setSize(data.length);
                tar.putArchiveEntry(entry);
                tar.write(data);
                tar.closeArchiveEntry();
            }
        }

        URL note = ExternalProtocol.toURL("/note.txt");
        // toFile inverts toURL, giving back the same File under the storage root.
        assertEquals(new File(root, "note.txt"), ExternalProtocol.toFile(note));
        assertEquals("note", read(note.openStream()));

        // The archive itself is reached through an external: URL.
        String archive = ExternalProtocol.toURL("/a.tar").toString();
        URLConnection entry = TarProtocol.toURL(archive, "img/two.txt").openConnection();
        // The length equals the entry's data: "data of " is 8 bytes and "img/two.txt" is 11, so
        // 19.
        assertEquals("data of img/two.txt".length(), entry.getContentLength());
        assertEquals("data of img/two.txt", read(entry.getInputStream()));
        assertEquals("data of one.txt", read(TarProtocol.toURL(archive, "one.txt").openStream()));
        try {
            // A name absent from the archive must raise FileNotFoundException; reaching fail or
            // getting any other exception fails the test.
            TarProtocol.toURL(archive, "none.txt").openStream();
            fail("missing entry");
        } catch (FileNotFoundException expected) {
        }
    }
}
