package com.valnetra.dizi.hercai;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads and saves a file to a given location on disk, with
 * support for cancellation and for overwriting existing files.
 * <p>
 * Local Intent broadcasts are sent to report when a download starts, progresses, completes,
 * fails or is cancelled.
 */
public class FileDownloader extends IntentService {
  /**
   * The broadcast action sent out once when a download has started.
   */
  private static final String BROADCAST_DOWNLOADING = "com.example.dizi.hercai.FileDownloader.broadcast.DOWNLOADING";

  /**
   * The broadcast action sent out once when a download has been cancelled.
   */
  private static final String BROADCAST_CANCELLED = "com.example.dizi.hercai.FileDownloader.broadcast.CANCELLED";

  /**
   * The broadcast action sent out once when a download has errored.
   */
  private static final String BROADCAST_ERROR = "com.example.dizi.hercai.FileDownloader.broadcast.ERROR";

  /**
   * The broadcast action sent out continually while a download is in progress.
   */
  private static final String BROADCAST_PROGRESS = "com.example.dizi.hercai.FileDownloader.broadcast.PROGRESS";

  /**
   * The broadcast action sent out once when a download has completed.
   */
  private static final String BROADCAST_DOWNLOADED = "com.example.dizi.hercai.FileDownloader.broadcast.DOWNLOADED";

  /** Set on an intent to specify the downloader should cancel. */
  private static final String ACTION_CANCEL = "com.example.dizi.hercai.FileDownloader.action.CANCEL";

  /** Set on an intent to specify the source URI that must be downloaded. */
  private static final String EXTRA_FROM_URI = "com.example.dizi.hercai.extra.FROM_URI";

  /** Set on an intent to specify the destination path the downloaded file should be saved to. */
  private static final String EXTRA_TO_PATH = "com.example.dizi.hercai.extra.TO_PATH";

  /** Set on an intent to specify the "Accept" header value when downloading the file. */
  private static final String EXTRA_ACCEPT_HEADER = "com.example.dizi.hercai.extra.ACCEPT_HEADER";

  /** Set on an intent to specify MIME types that should not be accepted when downloading the file. */
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.dizi.hercai.extra.UNACCEPTABLE_MIME_TYPES";

  /** Set on an intent to specify whether the target file can be overwritten. */
  private static final String EXTRA_OVERWRITE = "com.example.dizi.hercai.extra.OVERWRITE";

  /** Set on a broadcasted intent to indicate the number of bytes downloaded so far. */
  private static final String EXTRA_PROGRESS_BYTES = "com.example.dizi.hercai.extra.PROGRESS_BYTES";

  /** Set on a broadcasted intent to indicate the expected total number of bytes to download. */
  private static final String EXTRA_TOTAL_BYTES = "com.example.dizi.hercai.extra.TOTAL_BYTES";

  /** Set on a broadcasted intent to indicate an error message describing what went wrong. */
  private static final String EXTRA_ERROR_MESSAGE = "com.example.dizi.hercai.extra.ERROR_MESSAGE";

  /** Allows the caller to specify a timestamp of when the command was issued. */
  private static final String EXTRA_TIMESTAMP = "com.example.dizi.hercai.extra.TIMESTAMP";

  /**
   * These fields are volatile because onStartCommand runs on the main thread while onHandleIntent
   * runs on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile String sourceUri;
  private volatile long timestamp;
  /**
   * Replaced for each download, so onDestroy and cancel requests only flag the reporter of the
   * current one.
   */
  volatile ProgressReporter progressReporter;

  LocalBroadcastManager broadcastManager;
    
    /**
   * Creates a new {@link FileDownloader} instance.
   */
  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Downloads and saves a file from a specified source URI to a given destination path.
   *
   * @param fromUri the URI from which to download the file.
   * @param toPath the local filesystem path where the downloaded file should be saved.
   * @param acceptHeader the "Accept" HTTP header value to use in the download request.
   * @param unacceptableMimeTypes the MIME types that should not be accepted during the download.
   * @param overwrite whether or not to overwrite an existing file at the destination path.
   * @param requestIntent the Intent requesting this download, so any extras can be maintained
   *            as part of the broadcast intents sent.
   * @return the resulting {@link File} object or {@code null} if this file could not be downloaded
   *         or saved.
   */
  private File downloadFile(String fromUri, String toPath, String acceptHeader,
      Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
    // Missing arguments return null without any broadcast; onHandleIntent checks them first and
    // reports the error itself.
    if (fromUri == null || toPath == null) {
      return null;
    }

    File destinationFile = new File(toPath);
    // If toPath is an existing directory, a file name guessed from the source is appended. The
    // IllegalArgumentException is not caught here or in onHandleIntent.
    if (destinationFile.isDirectory()) {
      String filename = URLUtil.guessFileName(fromUri, null, null);
      if (filename != null) {
        destinationFile = new File(destinationFile, filename);
      } else {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
    }

    // An existing file with overwrite off is returned as-is, with no fetch and no downloading or
    // error broadcast.
    if (overwrite || !destinationFile.exists()) {
      WifiManager.WifiLock wl = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
              .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
      try {

        if (wl != null) {
          // Not reference counted, so a single release frees it. If acquire fails, the download
          // still goes ahead without the lock.
          wl.setReferenceCounted(false);
          try {
            wl.acquire();
          } catch (UnsupportedOperationException e) {
            e.printStackTrace();
          }
        }
        String path = destinationFile.getAbsolutePath();
        broadcastDownloading(fromUri, path, requestIntent);
        // The reporter gets a copy of the request intent, so progress broadcasts carry the
        // request's extras.
        progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));
        // Only an IOException is caught and broadcast as an error. Any other exception still
        // releases the lock in finally.
        StreamDownloader.download(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes,
            progressReporter);
        return destinationFile;
      } catch (IOException e) {
        e.printStackTrace();
        broadcastError(fromUri, e.getMessage(), requestIntent);
      } finally {
        // isHeld guards the release, since acquire may have thrown.
        if (wl != null && wl.isHeld()) {
          wl.release();
        }
      }
    } else {
      return destinationFile;
    }

    // Reached only after an IOException, once the error has been broadcast.
    return null;
  }

  /**
   * Broadcasts a message that downloading of the file has started.
   *
   * @param fromUri the source URI from which the file is being downloaded.
   * @param toPath the local path where the downloaded file will be stored.
   * @param requestIntent the Intent requesting this download, so any extras can be maintained
   *            as part of the broadcast intents sent.
   */
  private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADING);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (requestIntent != null) {
      // Request extras are copied first, so the keys put below replace any same-named request
      // extras, e.g. TO_PATH becomes the absolute path.
      intent.putExtras(requestIntent.getExtras());
    }
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts a message that downloading of the file has been cancelled.
   *
   * @param fromUri the source URI from which the file was being downloaded.
   * @param requestIntent the Intent requesting this download, so any extras can be maintained
   *            as part of the broadcast intents sent.
   */
  private void broadcastCancelled(String fromUri, Intent requestIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (requestIntent != null && requestIntent.getExtras() != null) {
      intent.putExtras(requestIntent.getExtras());
    }
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts a message that downloading of the file has failed.
   *
   * @param fromUri the source URI from which the file was being downloaded.
   * @param errorMessage an error message describing what went wrong.
   * @param requestIntent the Intent requesting this download, so any extras can be maintained
   *            as part of the broadcast intents sent.
   */
  private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (requestIntent != null && requestIntent.getExtras() != null) {
      intent.putExtras(requestIntent.getExtras());
    }
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts a message that downloading of the file has made progress.
   *
   * @param fromUri the source URI from which the file is being downloaded.
   * @param downloaded the number of bytes downloaded so far.
   * @param total the total number of bytes expected to be downloaded for this file.
   * @param requestIntent the Intent requesting this download, so any extras can be maintained
   *            as part of the broadcast intents sent.
   */
  private void broadcastProgress(String fromUri, long downloaded, long total, Intent requestIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PROGRESS);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (requestIntent != null) {
      intent.putExtras(requestIntent.getExtras());
    }
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_PROGRESS_BYTES, downloaded);
    intent.putExtra(EXTRA_TOTAL_BYTES, total);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts a message that downloading of the file has completed.
   *
   * @param fromUri the source URI from which the file is being downloaded.
   * @param toPath the local path where the downloaded file is stored.
   * @param requestIntent the Intent requesting this download, so any extras can be maintained
   *            as part of the broadcast intents sent.
   */
  private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (requestIntent != null) {
      intent.putExtras(requestIntent.getExtras());
    }
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Flags both the service and the reporter, so a running download is told to stop at its next
    // progress callback.
    cancelled = true;
    if (progressReporter != null) {
      progressReporter.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel is handled in onStartCommand and is no download.
    if (ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    // Kept in fields so a cancel request arriving in onStartCommand can be matched against the
    // download in progress.
    sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
    // A timestamp of 0 means none was given, which turns off the age check for cancel requests.
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptableMimeTypes = intent
        .getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    // Overwrite defaults to true when the extra is absent.
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

    if (sourceUri == null || toPath == null) {
      // Error - invalid arguments!
      broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }

    File destinationFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes,
        overwrite, intent);
    // Cancellation wins over success: a download that returns after a cancel is reported as
    // cancelled, not downloaded. A null result without a cancel sends nothing here.
    if (cancelled) {
      broadcastCancelled(sourceUri, intent);
    } else if (destinationFile != null) {
      broadcastDownloaded(sourceUri, destinationFile.getAbsolutePath(), intent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null && action.equals(ACTION_CANCEL)) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        long time = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A cancel request older than the current download is ignored.
        boolean validTime = time == 0 || timestamp == 0 || time >= timestamp;
        // A null URI cancels whatever is running. An empty URI never matches. Any other URI must
        // equal the current source.
        if (uri == null || (uri.length() > 0 && uri.equals(sourceUri) && validTime)) {
          cancelled = true;
          if (progressReporter != null) {
            progressReporter.cancelled = true;
          }
          broadcastCancelled(sourceUri, intent);
          stopSelf();
        }
      }
    }
    // Cancel intents are passed on to super like any other intent.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A {@link StreamDownloader.DownloadCallback} that broadcasts progress to receivers and
   * manages cancellation.
   */
  private final class ProgressReporter implements StreamDownloader.DownloadCallback {
    volatile boolean cancelled;
    private long totalBytes;
    private String sourceUri;
    private Intent requestIntent;

    ProgressReporter(String sourceUri, Intent requestIntent) {
      this.sourceUri = sourceUri;
      this.requestIntent = requestIntent;
    }

    @Override
    public final int getUpdateThreshold() {
      // 5% of the total, but at least 2 MiB (2,097,152 bytes). For example, 100 MiB gives 5 MiB,
      // while 10 MiB or an unknown total of 0 gives 2 MiB. The double-to-int cast saturates at
      // Integer.MAX_VALUE.
      return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
    }

    @Override
    public final boolean onProgress(long downloaded) {
      if (!cancelled) {
        broadcastProgress(sourceUri, downloaded, totalBytes, requestIntent);
      }
      return cancelled;
    }

    @Override
    public final void setTotalBytes(long total) {
      totalBytes = total;
    }
  }
}
