/*
 * Checks that NetworkConnectivityMonitor tells its listeners only when the connected state flips,
 * and only between start and stop. The broadcast helper sends CONNECTIVITY_ACTION and then idles
 * the main looper, so the receiver has run before the next step.
 */
package com.fenlaria.util.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectivityMonitorTest {

    @Test
    public void reportsLossAndReturnOfTheNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the monitor starts out disconnected.
        shadowOf(manager).setActiveNetworkInfo(null);
        NetworkConnectivityMonitor monitor = new NetworkConnectivityMonitor(app);
        assertFalse(monitor.isConnected());
        final List<Boolean> changes = new ArrayList<>();
        monitor.addListener(changes::add);
        monitor.start();

        // Still no network: nothing to report.
        broadcast(app, false);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Once a connected Wi-Fi network is active, the first broadcast reports true and the
        // repeat reports nothing.
        broadcast(app, false);
        broadcast(app, false);
        // EXTRA_NO_CONNECTIVITY set to true reports false, even though the active network info
        // still says connected.
        broadcast(app, true);
        monitor.stop();
        // After stop, this broadcast reaches no listener.
        broadcast(app, false);
        assertEquals("[true, false]", changes.toString());
    }

    private static void broadcast(Application app, boolean noConnectivity) {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
