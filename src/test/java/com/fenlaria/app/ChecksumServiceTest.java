package com.fenlaria.app;

import static org.junit.Assert.assertEquals;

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
public class ChecksumServiceTest {

    @Rule
    public final TemporaryFolder mTemp = new TemporaryFolder();

    @Before
    public void setUp() {
        Host.boot();
    }


    @Test
    public void checksumOfFile() throws Exception {
        File file = mTemp.newFile();
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));

        // The digest holds the byte 06, which has to keep its leading zero.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
                Services.call(() -> ChecksumService.getChecksum(Host.app(), "SHA-1", file.getPath())));
    }


    @Test
    public void unknownAlgorithmAndMissingFile() throws Exception {
        String path = mTemp.newFile().getPath();

        assertEquals(ChecksumService.ERROR_ALGORITHM,
                Services.errorCode(() -> ChecksumService.getChecksum(Host.app(), "NO-SUCH", path)));
        assertEquals(ChecksumService.ERROR_FILE_MISSING,
                Services.errorCode(() -> ChecksumService.getChecksum(Host.app(), "SHA-1", path + ".none")));
    }
}
