/*
 * Fetches a remote GZIP file into a target path in three chained steps run by other services.
 * DownloadService writes the archive, GunzipService expands it into a transaction file and deletes
 * the archive, and ChecksumService hashes that file before it is renamed onto the target path.
 * Each step starts the next from its completion callback, so the chain keeps running after
 * onHandleIntent returns. The paths, algorithm, expected checksum and ProgressResult are passed
 * along as final values captured by each callback. Failures from a step are translated through
 * that step's error map, and files left by the failed step are deleted.
 */
package com.fenlaria.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.SparseIntArray;

import com.fenlaria.logger.Logger;
import com.fenlaria.util.FileOps;

import java.io.File;

/**
 * Service that fetches a file by downloading a GZIP archive, decompressing it
 * and verifying its checksum before moving it to its final path.
 */
public class FileFetchService extends ProgressService {

    /**
     * One step per Index value; each step reports its ordinal as its starting progress value.
     */
    private static final int PROGRESS_TOTAL = 3;

    public static final String EXTRA_URL = "com.fenlaria.app.FileFetchService.URL";
    public static final String EXTRA_FILE = "com.fenlaria.app.FileFetchService.FILE";
    public static final String EXTRA_ALGORITHM = "com.fenlaria.app.FileFetchService.ALGORITHM";
    public static final String EXTRA_CHECKSUM = "com.fenlaria.app.FileFetchService.EXTRA_CHECKSUM";
    public static final String EXTRA_ALLOW_WIFI = "com.fenlaria.app.FileFetchService.ALLOW_WIFI";
    public static final String EXTRA_ALLOW_MOBILE = "com.fenlaria.app.FileFetchService.ALLOW_MOBILE";
    public static final String EXTRA_ALLOW_ROAMING = "com.fenlaria.app.FileFetchService.ALLOW_ROAMING";

    /**
     * Used both when an intent lacks a flag and by the short fetch overload: Wi-Fi and mobile
     * allowed, roaming refused.
     */
    private static final boolean DEFAULT_ALLOW_WIFI = true;
    private static final boolean DEFAULT_ALLOW_MOBILE = true;
    private static final boolean DEFAULT_ALLOW_ROAMING = false;

    /**
     * The download lands at the target path with tmp and then gz added, and decompression writes
     * the tmp path, so the target path only appears once the checksum matches.
     */
    private static final String EXT_TRANSACTION = "tmp";
    private static final String EXT_GZIP = "gz";

    /**
     * Bundle key under which setProgress stores the current Index at each step change.
     */
    public static final String RESULT_DATA_INDEX = "com.fenlaria.app.FileFetchService.INDEX";

    public static final int ERROR_URL = 2;
    public static final int ERROR_NETWORK = 3;
    public static final int ERROR_CONNECTION = 4;
    public static final int ERROR_INTERMEDIATE = 5;
    public static final int ERROR_FILE = 6;
    public static final int ERROR_ALGORITHM = 7;

    /**
     * Each map is keyed by a sub-service's error code and holds the code this service reports; a
     * code missing from a map becomes ERROR_UNSPECIFIED in sendFailure.
     */
    private static final SparseIntArray ERROR_MAP_DOWNLOAD = new SparseIntArray();
    private static final SparseIntArray ERROR_MAP_DECOMPRESS = new SparseIntArray();
    private static final SparseIntArray ERROR_MAP_VERIFY = new SparseIntArray();

    /* Map the error codes of each sub-operation to this service's error codes. */
    static
    {
        ERROR_MAP_DOWNLOAD.put(DownloadService.ERROR_URL, ERROR_URL);
        ERROR_MAP_DOWNLOAD.put(DownloadService.ERROR_NETWORK, ERROR_NETWORK);
        ERROR_MAP_DOWNLOAD.put(DownloadService.ERROR_CONNECTION, ERROR_CONNECTION);
        ERROR_MAP_DOWNLOAD.put(DownloadService.ERROR_FILE, ERROR_FILE);

        // Any problem with the intermediate archive collapses to ERROR_INTERMEDIATE; only a
        // failure to write the destination counts as a file error.
        ERROR_MAP_DECOMPRESS.put(GunzipService.ERROR_SOURCE_MISSING, ERROR_INTERMEDIATE);
        ERROR_MAP_DECOMPRESS.put(GunzipService.ERROR_SOURCE_READ, ERROR_INTERMEDIATE);
        ERROR_MAP_DECOMPRESS.put(GunzipService.ERROR_DESTINATION, ERROR_FILE);
        ERROR_MAP_DECOMPRESS.put(GunzipService.ERROR_SOURCE_DELETE, ERROR_INTERMEDIATE);

        ERROR_MAP_VERIFY.put(ChecksumService.ERROR_ALGORITHM, ERROR_ALGORITHM);
        ERROR_MAP_VERIFY.put(ChecksumService.ERROR_FILE_MISSING, ERROR_INTERMEDIATE);
        ERROR_MAP_VERIFY.put(ChecksumService.ERROR_FILE_READ, ERROR_INTERMEDIATE);
    }

    private static final String TAG = "FileFetchService";

    public FileFetchService() {
        super();
    }

    /**
     * Ordinal order is the order of the steps reported as progress (0, 1, 2), so reordering the
     * constants changes the progress values sent.
     */
    public static enum Index
    {
        DOWNLOADING,
        DECOMPRESSING,
        VERIFYING
    }

    @Override
    protected boolean onHandleIntent(Intent intent, final ProgressResult progressResult) throws ServiceException
    {
        boolean complete = false;

        final String pathToVerified = intent.getStringExtra(EXTRA_FILE);
        File verifiedFile = new File(pathToVerified);
        // An existing target file is accepted as it is: nothing is downloaded and its checksum is
        // not checked again.
        if(verifiedFile.exists())
        {
            complete = true;
        }
        else
        {
            // The step total is set only when work will be done; the existing-file case reports no
            // progress.
            progressResult.setProgressTotal(PROGRESS_TOTAL);

            final String url = intent.getStringExtra(EXTRA_URL);
            final String algorithm = intent.getStringExtra(EXTRA_ALGORITHM);
            final String checksum = intent.getStringExtra(EXTRA_CHECKSUM);
            boolean allowWiFi = intent.getBooleanExtra(EXTRA_ALLOW_WIFI, DEFAULT_ALLOW_WIFI);
            boolean allowMobile = intent.getBooleanExtra(EXTRA_ALLOW_MOBILE, DEFAULT_ALLOW_MOBILE);
            boolean allowRoaming = intent.getBooleanExtra(EXTRA_ALLOW_ROAMING, DEFAULT_ALLOW_ROAMING);

            // This only starts the chain; the outcome is sent later through progressResult by the
            // callbacks.
            download(url, pathToVerified, algorithm, checksum, allowWiFi, allowMobile, allowRoaming, progressResult);
        }

        // True only in the existing-file case; false while the result is still pending on the
        // chained services.
        return complete;
    }

    private void download(String url, final String pathToVerified, final String algorithm, final String checksum, boolean allowWiFi, boolean allowMobile, boolean allowRoaming, final ProgressResult progressResult)
    {
        setProgress(progressResult, Index.DOWNLOADING);

        // The tmp extension is added to the target path, and gz is added on top of that, so all
        // three files share one directory.
        final String pathToTransaction = FileOps.addExtension(pathToVerified, EXT_TRANSACTION);
        final String pathToGzip = FileOps.addExtension(pathToTransaction, EXT_GZIP);

        final SparseIntArray errorMap = ERROR_MAP_DOWNLOAD;
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra(DownloadService.EXTRA_URL, url);
        intent.putExtra(DownloadService.EXTRA_FILE, pathToGzip);
        intent.putExtra(DownloadService.EXTRA_ALLOW_WIFI, allowWiFi);
        intent.putExtra(DownloadService.EXTRA_ALLOW_MOBILE, allowMobile);
        intent.putExtra(DownloadService.EXTRA_ALLOW_ROAMING, allowRoaming);
        // A null Handler means these callbacks are not posted to any looper and run on the thread
        // that delivers the result. Progress forwards the sub-step's counts, completion starts
        // decompression, and failure is mapped through ERROR_MAP_DOWNLOAD.
        intent.putExtra(EXTRA_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                switch(resultCode)
                {
                    /* Receive progress of the download operation. */
                    case RESULT_PROGRESS:
                    {
                        long progress = resultData.getLong(EXTRA_PROGRESS);
                        long total = resultData.getLong(EXTRA_TOTAL);
                        progressResult.setSubProgress(progress, total);
                        break;
                    }
                    /* Handle completion of the download operation. */
                    case RESULT_COMPLETED:
                    {
                        decompress(pathToGzip, pathToTransaction, pathToVerified, algorithm, checksum, progressResult);
                        break;
                    }
                    /* Handle failure the download operation. */
                    case RESULT_FAILED:
                    {
                        // A failed download deletes nothing here, unlike the later steps.
                        sendFailure(resultData, progressResult, errorMap);
                        break;
                    }
                }
            }
        });

        startService(intent);
    }

    void decompress(final String pathToGzip, final String pathToTransaction, final String pathToVerified, final String algorithm, final String checksum, final ProgressResult progressResult)
    {
        setProgress(progressResult, Index.DECOMPRESSING);

        final SparseIntArray errorMap = ERROR_MAP_DECOMPRESS;
        Intent intent = new Intent(this, GunzipService.class);
        intent.putExtra(GunzipService.EXTRA_SOURCE, pathToGzip);
        intent.putExtra(GunzipService.EXTRA_DESTINATION, pathToTransaction);
        // GunzipService removes the archive after a successful decompression, so only the
        // transaction file is left for verify.
        intent.putExtra(GunzipService.EXTRA_DELETE, true);
        intent.putExtra(EXTRA_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                switch(resultCode)
                {
                    /* Receive progress of the file decompression operation. */
                    case RESULT_PROGRESS:
                    {
                        long progress = resultData.getLong(EXTRA_PROGRESS);
                        long total = resultData.getLong(EXTRA_TOTAL);
                        progressResult.setSubProgress(progress, total);
                        break;
                    }
                    /* Handle completion of the decompression operation. */
                    case RESULT_COMPLETED:
                    {
                        verify(pathToTransaction, pathToVerified, algorithm, checksum, progressResult);
                        break;
                    }
                    /* Handle failure the decompression operation. */
                    case RESULT_FAILED:
                    {
                        // File.delete returns false for a file that was never created or is
                        // already gone, so a warning is logged in that case, for example after
                        // ERROR_SOURCE_MISSING.
                        deleteCorruptFile(pathToGzip);
                        deleteCorruptFile(pathToTransaction);
                        sendFailure(resultData, progressResult, errorMap);
                        break;
                    }
                }
            }
        });

        startService(intent);
    }

    void verify(final String pathToTransaction, final String pathToVerified, final String algorithm, final String checksum, final ProgressResult progressResult)
    {
        setProgress(progressResult, Index.VERIFYING);

        final SparseIntArray errorMap = ERROR_MAP_VERIFY;
        Intent intent = new Intent(this, ChecksumService.class);
        intent.putExtra(ChecksumService.EXTRA_FILE, pathToTransaction);
        intent.putExtra(ChecksumService.EXTRA_ALGORITHM, algorithm);
        intent.putExtra(EXTRA_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                switch(resultCode)
                {
                    /* Receive progress of the checksum operation. */
                    case RESULT_PROGRESS:
                    {
                        long progress = resultData.getLong(EXTRA_PROGRESS);
                        long total = resultData.getLong(EXTRA_TOTAL);
                        progressResult.setSubProgress(progress, total);
                        break;
                    }
                    /* Handle completion of the checksum operation. */
                    case RESULT_COMPLETED:
                    {
                        // Advances the step count past VERIFYING before the checksums are
                        // compared, whatever the comparison yields.
                        progressResult.incrementProgress(null);

                        String finalChecksum = resultData.getString(ChecksumService.EXTRA_CHECKSUM);
                        // A plain case-sensitive string comparison; a null checksum in the result
                        // counts as a mismatch.
                        boolean verified = checksum.equals(finalChecksum);
                        if(verified)
                        {
                            File transactionFile = new File(pathToTransaction);
                            File verifiedFile = new File(pathToVerified);
                            // The rename makes the verified file appear at the target path in one
                            // step. A failed rename discards the transaction file and is reported
                            // as ERROR_INTERMEDIATE.
                            if(transactionFile.renameTo(verifiedFile))
                            {
                                progressResult.send(RESULT_COMPLETED);
                            }
                            else
                            {
                                deleteCorruptFile(pathToTransaction);
                                sendFailure(ERROR_INTERMEDIATE, progressResult);
                            }
                        }
                        else
                        {
                            deleteCorruptFile(pathToTransaction);
                            sendFailure(ERROR_INTERMEDIATE, progressResult);
                        }
                        break;
                    }
                    /* Handle failure the checksum operation. */
                    case RESULT_FAILED:
                    {
                        // The unhashed transaction file is deleted, so the next fetch starts again
                        // from the download.
                        deleteCorruptFile(pathToTransaction);
                        sendFailure(resultData, progressResult, errorMap);
                        break;
                    }
                }
            }
        });

        startService(intent);
    }

    /**
     * Reports the step's ordinal as the progress value with the Index attached; for example,
     * DECOMPRESSING sends 1, with the bundle holding DECOMPRESSING.
     */
    private static void setProgress(ProgressResult progressResult, Index index)
    {
        Bundle indexData = new Bundle();
        indexData.putSerializable(RESULT_DATA_INDEX, index);

        progressResult.setProgress(index.ordinal(), indexData);
    }

    /**
     * Failure to delete is only logged, so cleanup never replaces the error being reported.
     */
    static void deleteCorruptFile(String path)
    {
        File corruptFile = new File(path);
        /* Best effort to delete corrupt file. */
        boolean deleted = corruptFile.delete();
        if(!deleted)
        {
            String warning = String.format("Failed to delete corrupt file %s.", path);
            Logger.w(TAG, warning);
        }
    }

    static void sendFailure(Bundle resultData, ProgressResult progressResult, SparseIntArray errorMap)
    {
        // A result without an error code and a code missing from the map both end as
        // ERROR_UNSPECIFIED; for example, GunzipService.ERROR_DESTINATION (4) is reported as
        // ERROR_FILE (6).
        int errorCode = resultData.getInt(EXTRA_ERROR_CODE, ERROR_UNSPECIFIED);
        int mappedCode = errorMap.get(errorCode, ERROR_UNSPECIFIED);
        sendFailure(mappedCode, progressResult);
    }

    /**
     * Delivers the code as a ServiceException through progressResult.send rather than letting it
     * propagate out of a receiver callback.
     */
    static void sendFailure(int errorCode, ProgressResult progressResult)
    {
        try
        {
            throw new ServiceException(errorCode);
        }
        catch(ServiceException e)
        {
            progressResult.send(e);
        }
    }

    /**
     * Uses the default network flags: Wi-Fi and mobile allowed, roaming refused.
     */
    public static void fetch(Context context, String url, String path, String algorithm, String checksum) throws ServiceException
    {
        fetch(context, url, path, algorithm, checksum, DEFAULT_ALLOW_WIFI, DEFAULT_ALLOW_MOBILE, DEFAULT_ALLOW_ROAMING);
    }

    /**
     * Packs the arguments into the extras that onHandleIntent reads and passes the intent to
     * invokeService.
     */
    public static void fetch(Context context, String url, String path, String algorithm, String checksum, boolean allowWiFi, boolean allowMobile, boolean allowRoaming) throws ServiceException
    {
        Intent intent = new Intent(context, FileFetchService.class);
        intent.putExtra(FileFetchService.EXTRA_URL, url);
        intent.putExtra(FileFetchService.EXTRA_FILE, path);
        intent.putExtra(FileFetchService.EXTRA_ALGORITHM, algorithm);
        intent.putExtra(FileFetchService.EXTRA_CHECKSUM, checksum);
        intent.putExtra(FileFetchService.EXTRA_ALLOW_WIFI, allowWiFi);
        intent.putExtra(FileFetchService.EXTRA_ALLOW_MOBILE, allowMobile);
        intent.putExtra(FileFetchService.EXTRA_ALLOW_ROAMING, allowRoaming);

        invokeService(context, intent);
    }
}
