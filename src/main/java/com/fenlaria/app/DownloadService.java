/*
 * Downloads a URL to a file inside a progress service, applying per-request rules for overwrite,
 * Wi-Fi, mobile and roaming use. onHandleIntent builds a Downloader from intent extras and
 * forwards its progress to the result. For network URLs it also watches connectivity changes, so a
 * disallowed network cancels the transfer. The private download method translates Downloader
 * exceptions into ServiceException codes. The static download methods pack the same extras into an
 * intent and call invokeService.
 */
package com.fenlaria.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import com.fenlaria.util.network.Downloader;

import java.net.MalformedURLException;

public class DownloadService extends ProgressService {
  public static final String EXTRA_URL = "com.fenlaria.app.DownloadService.URL";
  public static final String EXTRA_FILE = "com.fenlaria.app.DownloadService.FILE";
  public static final String EXTRA_OVERWRITE = "com.fenlaria.app.DownloadService.OVERWRITE";
  public static final String EXTRA_ALLOW_WIFI = "com.fenlaria.app.DownloadService.ALLOW_WIFI";
  public static final String EXTRA_ALLOW_MOBILE = "com.fenlaria.app.DownloadService.ALLOW_MOBILE";
  public static final String EXTRA_ALLOW_ROAMING = "com.fenlaria.app.DownloadService.ALLOW_ROAMING";

  /**
   * These defaults apply both when an extra is absent and in the short static download overload;
   * roaming stays off unless requested.
   */
  private static final boolean DEFAULT_OVERWRITE = false;
  private static final boolean DEFAULT_ALLOW_WIFI = true;
  private static final boolean DEFAULT_ALLOW_MOBILE = true;
  private static final boolean DEFAULT_ALLOW_ROAMING = false;

  public static final int ERROR_URL = 2;
  public static final int ERROR_NETWORK = 3;
  public static final int ERROR_CONNECTION = 4;
  public static final int ERROR_FILE = 5;
  
  @Override
  protected boolean onHandleIntent(Intent intent, final ProgressResult progressResult) throws ServiceException {
    String url = intent.getStringExtra(EXTRA_URL);
    String file = intent.getStringExtra(EXTRA_FILE);
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, DEFAULT_OVERWRITE);
    final boolean allowWifi = intent.getBooleanExtra(EXTRA_ALLOW_WIFI, DEFAULT_ALLOW_WIFI);
    final boolean allowMobile = intent.getBooleanExtra(EXTRA_ALLOW_MOBILE, DEFAULT_ALLOW_MOBILE);
    final boolean allowRoaming = intent.getBooleanExtra(EXTRA_ALLOW_ROAMING, DEFAULT_ALLOW_ROAMING);
    final Downloader downloader;
    try {
      // A malformed URL fails here, before any receiver is registered, so this path has nothing to
      // clean up.
      downloader = new Downloader(url, file);
    } catch (MalformedURLException e) {
      throw new ServiceException(ERROR_URL, e);
    }
    downloader.setOverwriteEnabled(overwrite);
    downloader.setOnProgressListener(new Downloader.OnProgressListener() {
      @Override
      public void onProgress(long progress, long total) {
        progressResult.setProgress(progress, total);
      }
    });
    // Only network URLs get connectivity checks; other schemes download without any watch on the
    // network type.
    if (URLUtil.isNetworkUrl(url)) {
      BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // Runs on each connectivity broadcast, so a switch to a disallowed network during the
          // transfer cancels the download.
          checkNetwork(downloader, allowWifi, allowMobile, allowRoaming);
        }
      };
      IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
      registerReceiver(receiver, filter);
      // Checks the current network directly before starting, in addition to the broadcasts the
      // receiver gets later.
      checkNetwork(downloader, allowWifi, allowMobile, allowRoaming);
      try {
        download(downloader);
      } finally {
        // Unregistering in finally removes the receiver whether the download completes or throws.
        unregisterReceiver(receiver);
      }
    } else {
      download(downloader);
    }
    return true;
  }
  
  /**
   * Maps each Downloader exception to an error code; a cancellation, such as one triggered by
   * checkNetwork, is reported as ERROR_NETWORK.
   */
  private static void download(Downloader downloader) throws ServiceException {
    try {
      downloader.download();
    } catch (Downloader.DownloadUrlException e) {
      throw new ServiceException(ERROR_CONNECTION, e);
    } catch (Downloader.DownloadFileException e) {
      throw new ServiceException(ERROR_FILE, e);
    } catch (Downloader.DownloadCancellationException e) {
      throw new ServiceException(ERROR_NETWORK, e);
    }
  }

  void checkNetwork(Downloader downloader, boolean allowWifi, boolean allowMobile, boolean allowRoaming) {
    if (!isNetworkAllowed(allowWifi, allowMobile, allowRoaming)) {
      downloader.cancel();
    }
  }

  private boolean isNetworkAllowed(boolean allowWifi, boolean allowMobile, boolean allowRoaming) {
    boolean allowNetwork = true;
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    // With no active or connected network the result stays true, so checkNetwork does not cancel.
    if ((networkInfo != null) && networkInfo.isConnected()) {
      switch (networkInfo.getType()) {
      case ConnectivityManager.TYPE_WIFI:
        allowNetwork = allowWifi;
        break;
      case ConnectivityManager.TYPE_MOBILE:
        // Mobile is allowed only if mobile use is permitted and the device is either not roaming
        // or roaming is permitted. For example, roaming with allowRoaming false gives false.
        allowNetwork = allowMobile && (!networkInfo.isRoaming() || allowRoaming);
        break;
      // Any other connected type, such as ethernet or bluetooth, is refused.
      default:
        allowNetwork = false;
      }
    }
    return allowNetwork;
  }
  
  public static void download(Context context, String url, String file) throws ServiceException {
    download(context, url, file, DEFAULT_OVERWRITE, DEFAULT_ALLOW_WIFI, DEFAULT_ALLOW_MOBILE, DEFAULT_ALLOW_ROAMING);
  }

  public static void download(Context context, String url, String file, boolean overwrite, boolean allowWifi, boolean allowMobile, boolean allowRoaming) throws ServiceException {
    Intent intent = new Intent(context, DownloadService.class);
    intent.putExtra(EXTRA_URL, url);
    intent.putExtra(EXTRA_FILE, file);
    intent.putExtra(EXTRA_OVERWRITE, overwrite);
    intent.putExtra(EXTRA_ALLOW_WIFI, allowWifi);
    intent.putExtra(EXTRA_ALLOW_MOBILE, allowMobile);
    intent.putExtra(EXTRA_ALLOW_ROAMING, allowRoaming);
    // Reads no result value back from the service, unlike the checksum call.
    invokeService(context, intent);
  }
}
