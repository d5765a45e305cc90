/*
 * Runs file downloads one intent at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the source URI, target path and options
 * from the intent, then calls downloadFile. downloadFile resolves the target file, holds a Wi-Fi
 * lock and hands the transfer to FileFetcher with a DownloadProgressListener. onHandleIntent then
 * sends DOWNLOADED or CANCELLED. Cancel requests are caught in onStartCommand on the main thread,
 * so they reach the running download instead of waiting in the queue. They set the shared volatile
 * flags on the service and on the current listener.
 */
package com.mivorio.dev712412.app759186;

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

public class FileDownloader extends IntentService {

    private static final String ACTION_BASE = "com.mivorio.dev712412.app759186.FileDownloader";
    /**
     * This is the only action the service checks; any other action, or none, is treated as a
     * download request.
     */
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

    /**
     * The transfer reports DOWNLOADING before it starts and PROGRESS while it runs, then ends with
     * DOWNLOADED, CANCELLED or ERROR.
     */
    private static final String BROADCAST_BASE = "com.mivorio.dev712412.app759186.FileDownloader.broadcast";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
    private static final String BROADCAST_CANCELLED = BROADCAST_BASE + ".CANCELLED";
    private static final String BROADCAST_PROGRESS = BROADCAST_BASE + ".PROGRESS";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_BASE + ".DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_BASE + ".DOWNLOADED";

    /**
     * These are written by onHandleIntent on the worker thread and read by onStartCommand on the
     * main thread, hence volatile.
     */
    private volatile String url;
    private volatile boolean cancelled;
    private volatile long timestamp;

    /**
     * These keys serve both requests and broadcasts; in DOWNLOADING and DOWNLOADED broadcasts,
     * TO_PATH holds the resolved file path.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev712412.app759186.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev712412.app759186.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev712412.app759186.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev712412.app759186.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev712412.app759186.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev712412.app759186.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev712412.app759186.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev712412.app759186.extra.TIMESTAMP";

    LocalBroadcastManager broadcastManager;
    /**
     * This is replaced for each download, so onStartCommand and onDestroy can reach the listener
     * of the transfer now running.
     */
    volatile DownloadProgressListener progressCallback;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the resolved target file, or null when an argument is null or an IOException occurs;
     * in the IOException case ERROR has already been broadcast. IllegalArgumentException from name
     * resolution is not caught here.
     */
    private File downloadFile(final String uriString, final String outputPath, final String acceptedType,
                              final Collection<String> unacceptableTypes,
                              boolean overwriteExisting, Intent intent) {
        if (uriString != null && outputPath != null) {
            File toFile = new File(outputPath);
            if (toFile.isDirectory()) {
                // Output path is a directory: derive the file name from the source URI
                String fileName = URLUtil.guessFileName(uriString, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, fileName);
            }
            // With overwrite off, an existing file is returned as if downloaded, with no
            // DOWNLOADING broadcast and no network access.
            if (!overwriteExisting && toFile.exists()) {
                return toFile;
            }

            WifiManager wifiMngr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiMngr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // The lock is not reference counted, so the single release in finally undoes
                    // the acquire.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String workingFile = toFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The request's extras are copied so receivers can match the broadcast to their
                // request; the puts below then override FROM_URI and TO_PATH.
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, uriString);
                broadcastIntent.putExtra(EXTRA_TO_PATH, workingFile);
                broadcastManager.sendBroadcast(broadcastIntent);
                // A fresh listener starts with its cancelled flag false, so a flag set on an
                // earlier download does not carry over.
                progressCallback = new DownloadProgressListener(uriString, new Intent(intent));
                FileFetcher.download(uriString, toFile, acceptedType, unacceptableTypes, progressCallback);
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                // After reporting, control falls through to return null.
                broadcastError(uriString, e.getMessage(), intent);
            } finally {
                // The release runs on every exit from the try, whether the download succeeds or
                // fails.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(final String uriString, Intent intent) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_CANCELLED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bIntent.putExtras(intent.getExtras());
        }
        bIntent.putExtra(EXTRA_FROM_URI, uriString);
        broadcastManager.sendBroadcast(bIntent);
    }

    private void broadcastError(final String uriString, final String msg, Intent intent) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bIntent.putExtras(intent.getExtras());
        }
        bIntent.putExtra(EXTRA_FROM_URI, uriString);
        bIntent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        broadcastManager.sendBroadcast(bIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging the listener gives a fetch still in progress the chance to see the cancel on
        // its next progress callback.
        cancelled = true;
        if (progressCallback != null) {
            progressCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents have already acted in onStartCommand; the copy that reaches the queue is
        // dropped here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Resets the flag so a cancel aimed at an earlier download does not mark this one.
        cancelled = false;
        url = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which makes any cancel for this URI match.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unaccpetableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so the file is downloaded again unless the request turns
        // this off.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // url may itself be null here, and then ERROR carries a null FROM_URI.
        if (url == null || toPath == null) {
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloaded = downloadFile(url, toPath, acceptHeader, unaccpetableMimeTypes, overwrite, intent);
        // This is checked before success, so a cancelled run sends CANCELLED instead of DOWNLOADED
        // even when a file was returned.
        if (cancelled) {
            broadcastCancelled(url, intent);
            return;
        }
        if (downloaded != null) {
            String path = downloaded.getAbsolutePath();
            Intent bIntent = new Intent();
            bIntent.setAction(BROADCAST_DOWNLOADED);
            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                bIntent.putExtras(intent.getExtras());
            }
            bIntent.putExtra(EXTRA_FROM_URI, url);
            bIntent.putExtra(EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(bIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Ignore cancel requests that are older than the current download
                boolean timeTest = intentTimestamp == 0 || timestamp == 0 || (intentTimestamp >= timestamp);
                // A null URI cancels whatever is running, while an empty URI never cancels.
                // Otherwise the URI must equal the current one and pass the time test. For
                // example, a cancel stamped 100 is ignored while a download stamped 150 runs, but
                // one stamped 150 or 0 applies.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(url) && timeTest)) {
                    cancelled = true;
                    if (progressCallback != null) {
                        progressCallback.cancelled = true;
                    }
                }
            }
        }
        // The super call queues every intent, cancel intents included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Relays FileFetcher progress as PROGRESS broadcasts carrying the request's extras. The cancel
     * flag is set from the main thread, which is why it is volatile.
     */
    private final class DownloadProgressListener implements FileFetcher.ProgressListener {
        private String url;
        private long totalBytes;
        private Intent intent;
        volatile boolean cancelled;

        DownloadProgressListener(final String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        // Number of bytes between progress reports: 5% of the total, at least 2 MB
        @Override
        public final int getProgressInterval() {
            // For example, a total of 100 MB gives 5% = 5 MB per report, while 10 MB gives 512 KB,
            // raised to the 2 MB floor. A total still at 0 also yields 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no further progress is broadcast.
            if (!this.cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.intent != null) {
                    progressIntent.putExtras(intent.getExtras());
                }
                progressIntent.putExtra(EXTRA_FROM_URI, this.url);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, this.totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            // Returns the cancel flag to FileFetcher on each report.
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes stays 0 in both the interval and the broadcasts.
            this.totalBytes = totalBytes;
        }
    }
}
