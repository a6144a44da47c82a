/*
 * Decompresses a GZIP file into a destination file within one onHandleIntent call, reporting
 * progress as compressed bytes consumed against the archive's length. Streams are opened in order:
 * source, GZIP decoder, destination. A failure at any stage closes what was already open and
 * raises that stage's error code. All streams are closed before the archive is optionally deleted,
 * and the static decompress overloads build the intent for callers.
 */
package com.fenlaria.app;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.zip.GZIPInputStream;

/**
 * Service that decompresses a GZIP archive into a destination file.
 */
public class GunzipService extends ProgressService {

    public static final String EXTRA_SOURCE = "com.fenlaria.app.GunzipService.SOURCE";
    public static final String EXTRA_DESTINATION = "com.fenlaria.app.GunzipService.DESTINATION";
    public static final String EXTRA_DELETE = "com.fenlaria.app.GunzipService.DELETE";

    /**
     * Size of both buffered input layers, the output buffer and the copy buffer: 64 KiB.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    public static final int ERROR_SOURCE_MISSING = 2;
    public static final int ERROR_SOURCE_READ = 3;
    public static final int ERROR_DESTINATION = 4;
    public static final int ERROR_SOURCE_DELETE = 5;

    public GunzipService()
    {
        super();
    }

    @Override
    protected boolean onHandleIntent(Intent intent, ProgressResult progressResult) throws ServiceException
    {
        String pathToGzip = intent.getStringExtra(EXTRA_SOURCE);
        String pathToDestination = intent.getStringExtra(EXTRA_DESTINATION);
        boolean delete = intent.getBooleanExtra(EXTRA_DELETE, false);

        File fileToGzip = new File(pathToGzip);
        // The compressed size is the progress total; File.length returns 0 for a missing file, but
        // the open below then fails anyway.
        long contentLength = fileToGzip.length();

        FileInputStream inputStream;
        try
        {
            inputStream = new FileInputStream(fileToGzip);
        }
        catch (FileNotFoundException fileNotFoundException)
        {
            throw new ServiceException(ERROR_SOURCE_MISSING, fileNotFoundException);
        }

        BufferedInputStream gzipInputStream;
        try
        {
            BufferedInputStream bufferedFileInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
            // Constructing GZIPInputStream reads the header, so a source that is not GZIP or is
            // truncated fails here with ERROR_SOURCE_READ.
            gzipInputStream = new BufferedInputStream(new GZIPInputStream(bufferedFileInputStream), BUFFER_SIZE);
        }
        catch (IOException e)
        {
            try
            {
                // The raw file stream is the only stream open at this point.
                inputStream.close();
            }
            catch(IOException ignore) {}

            throw new ServiceException(ERROR_SOURCE_READ, e);
        }

        BufferedOutputStream fileOutputStream;
        try
        {
            fileOutputStream = new BufferedOutputStream(new FileOutputStream(pathToDestination), BUFFER_SIZE);
        }
        catch (FileNotFoundException fnf)
        {
            try
            {
                // Closing the outer buffered stream also closes the decoder and file stream
                // beneath it.
                gzipInputStream.close();
            }
            catch(IOException ignore) {}

            throw new ServiceException(ERROR_DESTINATION, fnf);
        }

        // Progress runs from 0 up to the archive's byte length.
        progressResult.setProgressTotal(contentLength);

        /* Progress is measured by the position within the compressed source file. */
        FileChannel channel = inputStream.getChannel();

        byte[] buffer = new byte[BUFFER_SIZE];
        try
        {
            int amountRead;
            while((amountRead = gzipInputStream.read(buffer)) != -1) {
                try
                {
                    fileOutputStream.write(buffer, 0, amountRead);
                }
                catch (IOException ioe)
                {
                    throw new ServiceException(ERROR_DESTINATION, ioe);
                }

                // The channel position counts raw bytes pulled into the buffers, so it can run
                // well ahead of the decompressed output; for a 1 MiB archive it climbs toward
                // 1048576.
                progressResult.setProgress(channel.position());
            }
            try
            {
                fileOutputStream.flush();
            }
            catch (IOException ioe)
            {
                throw new ServiceException(ERROR_DESTINATION, ioe);
            }
        }
        catch (IOException e)
        {
            // Read errors from the decoder, such as a corrupt stream, are reported as
            // ERROR_SOURCE_READ.
            throw new ServiceException(ERROR_SOURCE_READ, e);
        }
        finally
        {
            try
            {
                // Closing the channel also closes the FileInputStream it came from.
                channel.close();
            }
            catch(IOException ignore) {}

            try
            {
                fileOutputStream.close();
            }
            catch(IOException ignore) {}

            try
            {
                gzipInputStream.close();
            }
            catch(IOException ignore) {}
        }

        /* Attempt to delete the GZIP archive. */
        if (delete) {
            // Reached only after a complete copy with all streams closed. If deletion fails, the
            // destination is already whole but the call still fails with ERROR_SOURCE_DELETE.
            boolean deleted = fileToGzip.delete();
            if (!deleted) {
                throw new ServiceException(ERROR_SOURCE_DELETE, "Failed to delete GZIP archive.");
            }
        }

        return true;
    }

    /**
     * Keeps the archive after decompressing.
     */
    public static void decompress(Context context, String source, String destination) throws ServiceException
    {
        decompress(context, source, destination, false);
    }

    public static void decompress(Context context, String source, String destination, boolean delete) throws ServiceException
    {
        Intent intent = new Intent(context, GunzipService.class);
        intent.putExtra(GunzipService.EXTRA_SOURCE, source);
        intent.putExtra(GunzipService.EXTRA_DESTINATION, destination);
        intent.putExtra(GunzipService.EXTRA_DELETE, delete);
        invokeService(context, intent);
    }
}
