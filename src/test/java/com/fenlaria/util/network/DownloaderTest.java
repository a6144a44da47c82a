/*
 * Runs Downloader against a LocalServer to check resuming. A ".prt" file beside the target holds
 * bytes already fetched, and the download asks for the rest with a Range header. Whether the
 * server answers 206 with the remainder or 200 with the whole body, the final file must equal the
 * body. The progress listener must also end at the full length.
 */
package com.fenlaria.util.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fenlaria.app.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloaderTest {

    @Rule
    public final TemporaryFolder mTemp = new TemporaryFolder();


    @Test(timeout = 60000)
    public void resumesFromPartialFileOrSkipsWhatItHas() throws Exception {
        byte[] body = new byte[100000];
        // A fixed seed makes the 100000-byte body the same on every run.
        new Random(6).nextBytes(body);
        List<String> ranges = new CopyOnWriteArrayList<>();
        // /range answers a Range request with the rest of the body; /plain ignores it.
        LocalServer server = new LocalServer(exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(exchange.getRequestURI().getPath() + " " + range);
            if (range != null && exchange.getRequestURI().getPath().equals("/range")) {
                // Removing every non-digit turns "bytes=40000-" into 40000.
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                LocalServer.reply(exchange, 206, Arrays.copyOfRange(body, from, body.length));
            } else {
                LocalServer.reply(exchange, 200, body);
            }
        });
        try {
            for (String path : new String[] {"/range", "/plain"}) {
                File file = new File(mTemp.getRoot(), path.substring(1));
                // 40000 bytes already exist, so the request asks for "bytes=40000-".
                Files.write(new File(file.getPath() + ".prt").toPath(), Arrays.copyOf(body, 40000));
                long[] last = new long[2];
                Downloader downloader = new Downloader(server.url(path), file);
                downloader.setOnProgressListener((downloaded, total) -> {
                    last[0] = downloaded;
                    last[1] = total;
                });

                downloader.download();

                assertArrayEquals(path, body, Files.readAllBytes(file.toPath()));
                assertArrayEquals(path, new long[] {body.length, body.length}, last);
            }
            // /range finishes in one request. /plain answers its Range request with 200, after
            // which the downloader asks again without a Range header.
            assertEquals(Arrays.asList("/range bytes=40000-", "/plain bytes=40000-", "/plain null"), ranges);

            // A partial file longer than the body is rewritten from a new response.
            File shorter = new File(mTemp.getRoot(), "shorter");
            // At 100001 bytes, the partial file is one byte longer than the whole body.
            Files.write(new File(shorter.getPath() + ".prt").toPath(), new byte[body.length + 1]);
            new Downloader(server.url("/plain"), shorter).download();
            assertArrayEquals(body, Files.readAllBytes(shorter.toPath()));
        } finally {
            server.stop();
        }
    }
}
