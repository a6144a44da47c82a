package com.fenlaria.host;

import android.content.Intent;
import android.os.Bundle;

import com.fenlaria.app.FileFetchService;
import com.fenlaria.app.ProgressService;
import com.fenlaria.app.ServiceException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

/**
 * An example, not a stand-in: a caller of the file fetch service under the host. It gzips a small
 * file into a temporary directory, fetches it from its file: URL, printing the progress the
 * service reports and the verified file's path, then fetches it again with a wrong checksum,
 * printing the failure code. Run it with
 * {@code mvn -q -B test-compile exec:java -Dexec.mainClass=com.fenlaria.host.FetchExample}.
 */
public final class FetchExample {

    private static final long TIMEOUT_MS = 20000;

    private FetchExample() {
    }


    public static void main(String[] args) {
        Host.runProgram(Session.class);
    }


    /** Robolectric's runner gives the example its Android; not named *Test, so surefire leaves it out. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Host.boot();
            File dir = Files.createTempDirectory("fetch").toFile();
            byte[] text = "A small file, fetched, gunzipped and verified.\n".getBytes(StandardCharsets.UTF_8);
            File gzip = new File(dir, "small.txt.gz");
            try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gzip))) {
                out.write(text);
            }
            String url = gzip.toURI().toString();
            String checksum = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(text)));
            String path = new File(dir, "small.txt").getPath();

            System.out.println("fetch " + url + " (SHA-1 " + checksum + ")");
            // FileFetchService.fetch takes no listener, so this passes the intent it builds to
            // invokeService with one.
            Intent intent = new Intent(Host.app(), FileFetchService.class);
            intent.putExtra(FileFetchService.EXTRA_URL, url);
            intent.putExtra(FileFetchService.EXTRA_FILE, path);
            intent.putExtra(FileFetchService.EXTRA_ALGORITHM, "SHA-1");
            intent.putExtra(FileFetchService.EXTRA_CHECKSUM, checksum);
            call(() -> ProgressService.invokeService(Host.app(), intent, new ProgressService.ProgressListener() {
                @Override
                public void onProgress(long progress, long total, Bundle data) {
                    Object stage = data == null ? null : data.getSerializable(FileFetchService.RESULT_DATA_INDEX);
                    System.out.println("progress " + progress + " of " + total + (stage == null ? "" : " " + stage));
                }

                @Override
                public void onSubProgress(long progress, long total, Bundle data) {
                    // A total of -1 is the reset that comes with each main step.
                    if (total >= 0) {
                        System.out.println("  sub-progress " + progress + " of " + total);
                    }
                }
            }));
            System.out.println("verified: " + path);

            String other = new File(dir, "other.txt").getPath();
            System.out.println("fetch " + url + " with a wrong checksum");
            call(() -> FileFetchService.fetch(Host.app(), url, other, "SHA-1", "0000"));
        }
    }


    private interface Call {
        void run() throws ServiceException;
    }


    /**
     * Runs the blocking call on its own thread while this one plays the system; prints the failure
     * code if it fails.
     */
    private static void call(Call call) {
        AtomicReference<String> outcome = new AtomicReference<>();
        new Thread(() -> {
            try {
                call.run();
                outcome.set("done");
            } catch (ServiceException e) {
                outcome.set("failed: error code " + e.errorCode);
            }
        }).start();
        if (!Host.runUntil(() -> outcome.get() != null, TIMEOUT_MS)) {
            throw new IllegalStateException("the fetch did not finish");
        }
        if (!outcome.get().equals("done")) {
            System.out.println(outcome.get());
        }
    }
}
