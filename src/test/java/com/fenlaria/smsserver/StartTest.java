/*
 * Robolectric tests for the SMS server. One test drives the launcher with scripted input and reads
 * back the printed session. The other creates and destroys the service on a device with no
 * Bluetooth and checks that no instance is left behind.
 */
package com.fenlaria.smsserver;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenlaria.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The launcher starts the service, the desktop connects and asks for the phone's info. */
    @Test
    public void startAnswersPhoneInfo() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The reader supplies the desktop's side of the session, here the single request 21. The
        // print stream flushes automatically, so the output is fully in out before it is read
        // back.
        Start.run(new StringReader("21\n"), new PrintStream(out, true));
        String session = out.toString();
        assertTrue(session, session.contains("notification: Not connected"));
        assertTrue(session, session.contains("toast: Connected to Desktop"));
        // (?s) lets .* span lines. The pattern needs the reply to 6 before the reply to 21, each
        // with any message number, and an app version of at least one character.
        assertTrue(session, session.matches("(?s).*<- 6 #\\d+ \\{\"mSuccess\":true}.*"
                + "<- 21 #\\d+ \\{\"mCompatibilityVersion\":2,\"mAppVersion\":\"[^\"]+\",\"mNumber\":\"\"}.*"));
    }

    /** Without a Bluetooth adapter the service stops itself, creating and then releasing nothing. */
    @Test
    public void serviceWithoutBluetoothAdapterStopsCleanly() {
        // Set before the service is built, so its create step already runs without an adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildService(MainService.class).create().destroy();
        assertNull(MainService.getInstance());
    }
}
