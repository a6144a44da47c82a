/*
 * Tests that TextFetchService.fetch returns a served UTF-8 body unchanged, inner and trailing
 * newlines included, with the call run through Services.call after Host.boot.
 */
package com.fenlaria.app;

import static org.junit.Assert.assertEquals;

import com.fenlaria.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TextFetchServiceTest {

    @Before
    public void setUp() {
        Host.boot();
    }


    @Test
    public void fetchesText() throws Exception {
        String text = "first line\nsecond line\n";
        LocalServer server = new LocalServer(Map.of("/t", text.getBytes(StandardCharsets.UTF_8)));
        try {
            assertEquals(text, Services.call(() -> TextFetchService.fetch(Host.app(), server.url("/t"))));
        } finally {
            // Stopped in finally so a failed assertion still releases the port and the server's
            // threads.
            server.stop();
        }
    }
}
