/*
 * Tests DownloadService.download against a LocalServer on the loopback address, with each call run
 * through Services.call so the test thread drives Host while the service works. setUp boots Host
 * and serves a fixed body at /file, and tearDown stops the server. The policy test swaps the
 * active network through Robolectric's connectivity shadow. The static network and
 * setActiveNetwork helpers are package visible so FileFetchServiceTest reuses them.
 */
package com.fenlaria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Rule
    public final TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Filled in setUp from a Random seeded with 6, so every run serves the same 200000 bytes and a
     * failed comparison reproduces.
     */
    private final byte[] mBody = new byte[200000];
    private LocalServer mServer;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        new Random(6).nextBytes(mBody);
        mServer = new LocalServer(Map.of("/file", mBody));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }


    @Test
    public void downloadsToFile() throws Exception {
        File file = new File(mTemp.getRoot(), "file");

        Services.call(() -> DownloadService.download(Host.app(), mServer.url("/file"), file.getPath()));

        // The whole body must arrive byte for byte; a truncated or reordered write fails here.
        assertArrayEquals(mBody, Files.readAllBytes(file.toPath()));
    }


    @Test
    public void policyRefusesRoamingAndOtherConnectionTypes() throws Exception {
        String path = new File(mTemp.getRoot(), "file").getPath();
        NetworkInfo roaming = network(ConnectivityManager.TYPE_MOBILE);
        roaming.setRoaming(true);

        // A roaming mobile network is refused with the default choices.
        setActiveNetwork(roaming);
        assertEquals(DownloadService.ERROR_NETWORK,
                Services.errorCode(() -> DownloadService.download(Host.app(), mServer.url("/file"), path)));

        // Ethernet is refused too, even with the explicit choices false, true, true, true.
        setActiveNetwork(network(ConnectivityManager.TYPE_ETHERNET));
        assertEquals(DownloadService.ERROR_NETWORK, Services.errorCode(
                () -> DownloadService.download(Host.app(), mServer.url("/file"), path, false, true, true, true)));
        // Neither refused call leaves a file at the target path.
        assertFalse(new File(path).exists());
    }


    static NetworkInfo network(int type) {
        // Robolectric's factory arguments: detailed state CONNECTED, the given type, subtype 0,
        // available, state CONNECTED.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }


    static void setActiveNetwork(NetworkInfo network) {
        ConnectivityManager connectivity =
                (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces what ConnectivityManager reports as the active network for the rest of this
        // test.
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }
}
