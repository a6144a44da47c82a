/*
 * Extracts a zip archive into a destination folder as a progress-reporting service. unzip packs
 * the two paths into intent extras, and onHandleIntent reads them back. onHandleIntent opens the
 * archive, counts its entries to set the overall progress total, then passes each entry to
 * extractEntry and advances progress once per entry, directories included. extractEntry checks the
 * target path and either creates a folder or calls writeToFile, which copies the bytes and reports
 * sub-progress for that entry. Failures surface as ServiceException with ERROR_SOURCE for
 * archive-side problems or ERROR_DESTINATION for output-side ones.
 */
package com.fenlaria.app;

import android.content.Context;
import android.content.Intent;

import com.fenlaria.util.FileOps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipService extends ProgressService {
    /**
     * Sixty-four KiB, used both for the buffered streams and for the copy buffer in writeToFile.
     */
    private static final int BUFFER_SIZE = 65536;

    public static final String EXTRA_SOURCE = "com.fenlaria.app.UnzipService.SOURCE";
    public static final String EXTRA_DESTINATION = "com.fenlaria.app.UnzipService.DESTINATION";

    /**
     * Error codes handed to ServiceException: 2 marks a failure reading the archive, 3 a failure
     * resolving or writing the output.
     */
    public static final int ERROR_SOURCE = 2;
    public static final int ERROR_DESTINATION = 3;

    @Override
    protected boolean onHandleIntent(Intent intent,
                                     ProgressResult result) throws ServiceException {
        String sourcePath = intent.getStringExtra(EXTRA_SOURCE);
        ZipFile zipFile;

        try {
            zipFile = new ZipFile(sourcePath);
        } catch (IOException e) {
            throw new ServiceException(ERROR_SOURCE, e);
        }
        // Counting comes before any extraction so the progress total is known up front; the loop
        // below then walks a fresh enumeration.
        int count = getFileCount(zipFile);

        result.setProgressTotal(count);

        String destPath = intent.getStringExtra(EXTRA_DESTINATION);

        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                extractEntry(zipFile, entry, destPath, result);
                result.incrementProgress();
            }
        } finally {
            // Closing in finally releases the archive even when an entry fails and the exception
            // propagates; a failed close is ignored so it cannot replace that exception.
            try {
                zipFile.close();
            } catch (IOException ignore) { }
        }
        return true;
    }

    private static void extractEntry(ZipFile zipFile,
                                     ZipEntry entry,
                                     String destination,
                                     ProgressResult result) throws ServiceException {
        String entryPath = entry.getName();
        String destPath = FileOps.join(destination, entryPath);
        // When the join yields null, the entry is skipped without error and nothing is written for
        // it.
        if (destPath == null)
            return;
        File file = new File(destPath);
        try {
            // An entry whose target resolves outside the destination is skipped silently; an
            // IOException while resolving canonical paths is reported as a destination error.
            if (!isWithin(new File(destination), file))
                return;
        } catch (IOException e) {
            throw new ServiceException(ERROR_DESTINATION, e);
        }
        if (entry.isDirectory()) {
            file.mkdirs();
        } else {
            // Zips need not list a file's folders as entries of their own.
            file.getParentFile().mkdirs();
            writeToFile(zipFile, entry, file, result);
        }
    }

    /**
     * Compares canonical paths, which resolve "." and ".." segments and symbolic links: with base
     * /data/out, the target /data/out/a/../b passes as /data/out/b, while /data/out/../etc becomes
     * /data/etc and fails. The trailing separator on the prefix stops /data/outside from matching
     * just because it starts with /data/out.
     */
    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    private static void writeToFile(ZipFile zipFile,
                                    ZipEntry entry,
                                    File fileOut,
                                    ProgressResult result) throws ServiceException {
        // The entry's uncompressed size, or -1 when the archive does not record it, becomes the
        // total for this entry's sub-progress.
        long size = entry.getSize();

        result.setSubProgressTotal(size);

        InputStream inputStream;

        try {
            inputStream = zipFile.getInputStream(entry);
        } catch (IOException e) {
            throw new ServiceException(ERROR_SOURCE, e);
        }

        inputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);

        try {
            OutputStream outputStream;

            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(fileOut),
                        BUFFER_SIZE);
            } catch (FileNotFoundException e) {
                throw new ServiceException(ERROR_DESTINATION, e);
            }

            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytes;

                try {
                    // Each chunk is written and counted as soon as it is read; a failure from read
                    // is reported as ERROR_SOURCE, while write and flush failures carry
                    // ERROR_DESTINATION.
                    while ((bytes = inputStream.read(buffer)) != -1) {
                        try {
                            outputStream.write(buffer, 0, bytes);
                        } catch (IOException e) {
                            throw new ServiceException(ERROR_DESTINATION, e);
                        }
                        result.incrementSubProgress(bytes);
                    }
                    try {
                        outputStream.flush();
                    } catch (IOException e) {
                        throw new ServiceException(ERROR_DESTINATION, e);
                    }
                } catch (IOException e) {
                    throw new ServiceException(ERROR_SOURCE, e);
                }
            } finally {
                // The nested finally blocks close the output before the input, and both run
                // whether the copy finished or threw.
                try {
                    outputStream.close();
                } catch (IOException ignore) { }
            }
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignore) { }
        }
    }

    private static int getFileCount(ZipFile zipFile) {
        int count = 0;

        Enumeration<? extends ZipEntry> entries = zipFile.entries();

        while (entries.hasMoreElements()) {
            entries.nextElement();
            count++;
        }
        return count;
    }

    public static void unzip(Context context,
                             String sourcePath,
                             String destinationPath) throws ServiceException
    {
        Intent intent = new Intent(context, UnzipService.class);

        intent.putExtra(EXTRA_SOURCE, sourcePath);
        intent.putExtra(EXTRA_DESTINATION, destinationPath);
        invokeService(context, intent);
    }
}
