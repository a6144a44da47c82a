/*
 * Tests FileFetchService.fetch, which takes a URL to a gzip file, a target path, a digest
 * algorithm name and an expected checksum, and must leave only the decompressed, checked file.
 * setUp serves the gzip of CONTENT at /f.gz and the raw bytes at /plain, and gives each test a
 * fresh folder, so mDir.list() shows only what fetch left behind. Failures are read as error codes
 * through Services.errorCode, and the roaming test reuses DownloadServiceTest's network helpers.
 */
package com.fenlaria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenlaria.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileFetchServiceTest {

    // SHA-1 of CONTENT.
    private static final String SUM = "a9993e364706816aba3e25717850c26c9cd0d89d";
    private static final byte[] CONTENT = "abc".getBytes(StandardCharsets.US_ASCII);

    @Rule
    public final TemporaryFolder mTemp = new TemporaryFolder();

    private LocalServer mServer;
    private File mDir;
    /**
     * The target f inside mDir, the only name allowed in mDir after a successful fetch.
     */
    private String mPath;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        mServer = new LocalServer(Map.of("/f.gz", Services.gzip(CONTENT), "/plain", CONTENT));
        mDir = mTemp.newFolder();
        mPath = new File(mDir, "f").getPath();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }


    @Test
    public void fetchesVerifiedFile() throws Exception {
        // On the default network (mobile, not roaming) with the default choices.
        Services.call(() -> FileFetchService.fetch(Host.app(), mServer.url("/f.gz"), mPath, "SHA-1", SUM));

        // No intermediate or temporary file remains beside the target.
        assertArrayEquals(new String[] {"f"}, mDir.list());
        // The served bytes are gzip, yet the target holds the uncompressed CONTENT.
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(mPath).toPath()));
    }


    @Test
    public void stageFailuresMapTheirCodesAndLeaveNoFiles() throws Exception {
        // LocalServer answers /none with 404.
        assertFailure(FileFetchService.ERROR_CONNECTION, "/none", "SHA-1", SUM);
        // /plain is not gzip data, so the stage after the download fails.
        assertFailure(FileFetchService.ERROR_INTERMEDIATE, "/plain", "SHA-1", SUM);
        // An unknown digest name maps to its own code.
        assertFailure(FileFetchService.ERROR_ALGORITHM, "/f.gz", "NO-SUCH", SUM);
        // A checksum that cannot match fails as an intermediate error, not an algorithm one.
        assertFailure(FileFetchService.ERROR_INTERMEDIATE, "/f.gz", "SHA-1", "0");
    }


    @Test
    public void roamingOnlyWhenAllowed() throws Exception {
        NetworkInfo roaming = DownloadServiceTest.network(ConnectivityManager.TYPE_MOBILE);
        roaming.setRoaming(true);
        DownloadServiceTest.setActiveNetwork(roaming);

        // With the default choices the roaming network is refused.
        assertEquals(FileFetchService.ERROR_NETWORK, Services.errorCode(
                () -> FileFetchService.fetch(Host.app(), mServer.url("/f.gz"), mPath, "SHA-1", SUM)));
        // Passing true for all three choices lets the same fetch succeed while roaming.
        Services.call(() -> FileFetchService.fetch(Host.app(), mServer.url("/f.gz"), mPath, "SHA-1", SUM,
                true, true, true));
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(mPath).toPath()));
    }


    private void assertFailure(int errorCode, String urlPath, String algorithm, String checksum) throws Exception {
        assertEquals(errorCode, Services.errorCode(
                () -> FileFetchService.fetch(Host.app(), mServer.url(urlPath), mPath, algorithm, checksum)));
        // The URL path is the failure message, so a leftover file names the case that left it.
        assertArrayEquals(urlPath, new String[0], mDir.list());
    }
}
