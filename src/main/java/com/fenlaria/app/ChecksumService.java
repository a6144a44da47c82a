/*
 * Computes a hex message digest of a file, either inside the service or directly on the caller's
 * thread. The service path reads the file path and algorithm name from intent extras. It digests
 * the file while reporting byte progress, then stores the hex string in the completed result's
 * data. The static Context entry point builds that intent and reads the string back. The
 * two-argument entry point skips the service and progress, and returns null on failure.
 */
package com.fenlaria.app;

import android.content.Context;
import android.content.Intent;

import com.fenlaria.logger.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ChecksumService extends ProgressService {
  public static final String EXTRA_FILE = "com.fenlaria.app.ChecksumService.FILE";
  public static final String EXTRA_ALGORITHM = "com.fenlaria.app.ChecksumService.ALGORITHM";
  public static final String EXTRA_CHECKSUM = "com.fenlaria.app.ChecksumService.EXTRA_CHECKSUM";

  public static final int ERROR_ALGORITHM = 2;
  public static final int ERROR_FILE_MISSING = 3;
  public static final int ERROR_FILE_READ = 4;

  private static final String TAG = ChecksumService.class.getSimpleName();

  /**
   * The stream buffer and the read array share this 64 KiB size, so each read moves at most that
   * many bytes.
   */
  private static final int BUFFER_SIZE = 0x10000;

  @Override
  protected boolean onHandleIntent(Intent intent, ProgressResult progressResult) throws ServiceException {
    String path = intent.getStringExtra(EXTRA_FILE);
    String algorithm = intent.getStringExtra(EXTRA_ALGORITHM);
    // Failures here propagate as a ServiceException carrying one of the ERROR_ codes, so no
    // checksum is written into the result data.
    String checksum = getChecksum(path, algorithm, progressResult);
    progressResult.getData(RESULT_COMPLETED).putString(EXTRA_CHECKSUM, checksum);
    return true;    
  }
  
  private static String getChecksum(String path, String algorithm, ProgressResult progressResult) throws ServiceException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new ServiceException(ERROR_ALGORITHM, e);
    }
    File file = new File(path);
    InputStream stream;
      try {
      stream = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
    } catch (FileNotFoundException e) {
      throw new ServiceException(ERROR_FILE_MISSING, e);
    }
    // This is null when called through the two-argument static method, which reports no progress.
    // Otherwise the total is the file size in bytes, and each read adds its byte count.
    if (progressResult != null) {
      progressResult.setProgressTotal(file.length());
    }
    try {
      byte[] buffer = new byte[BUFFER_SIZE];
      int bytesRead;
      while ((bytesRead = stream.read(buffer)) != -1) {
        digest.update(buffer, 0, bytesRead);
        if (progressResult != null) {
          progressResult.incrementProgress(bytesRead);
        }
      }
    } catch (IOException e) {
      throw new ServiceException(ERROR_FILE_READ, e);
    } finally {
      try {
        stream.close();
      } catch (IOException e) {
        // Ignore
      }
    }
    byte[] bytes = digest.digest();
    StringBuilder s = new StringBuilder();
    for (byte b : bytes) {
      String format = "%x";
      // Bytes below 0x10 are padded to two digits: 0x0a formats as "a" and becomes "0a". A
      // negative byte such as 0xff already prints as "ff", because a Byte argument to %x is taken
      // as unsigned.
      if ((b & 0xf0) == 0) {
        format = "0" + format;
      }
      s.append(String.format(format, b));
    }
    return s.toString();
  }
  
  public static String getChecksum(Context context, String algorithm, String path) throws ServiceException {
    Intent intent = new Intent(context, ChecksumService.class);
    intent.putExtra(EXTRA_FILE, path);
    intent.putExtra(EXTRA_ALGORITHM, algorithm);
    return (String) invokeService(context, intent, EXTRA_CHECKSUM);
  }

  /**
   * Runs on the caller's thread, logs any ServiceException and returns null instead of throwing.
   * The argument order here is algorithm then path, the reverse of the private helper.
   */
  public static String getChecksum(String algorithm, String path) {
    String checksum = null;
    try {
      checksum = getChecksum(path, algorithm, null);
    } catch (ServiceException e) {
      Logger.w(TAG, e);
    }
    return checksum;
  }
}
