/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage as a local
 * broadcast that carries the request's extras: downloading, progress, downloaded, error or
 * cancelled. Cancel intents are checked on the main thread in onStartCommand, matched by source
 * URI and timestamp against the request being handled. A match sets volatile flags that the worker
 * and the progress listener read. onProgress returns the listener's flag to FileFetcher. A Wi-Fi
 * lock is held around each transfer. The fromUri and timestamp fields describe the current request
 * and are shared between the two threads.
 */
package com.galbetra.FrasesDeLluvia;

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
    public static final String ACTION_CANCEL = "com.galbetra.FrasesDeLluvia.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.galbetra.FrasesDeLluvia.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.galbetra.FrasesDeLluvia.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.galbetra.FrasesDeLluvia.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.galbetra.FrasesDeLluvia.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.galbetra.FrasesDeLluvia.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.galbetra.FrasesDeLluvia.extra.OVERWRITE";
    public static final String EXTRA_TOTAL_BYTES = "com.galbetra.FrasesDeLluvia.extra.TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES = "com.galbetra.FrasesDeLluvia.extra.PROGRESS_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.galbetra.FrasesDeLluvia.extra.ERROR_MESSAGE";
    public static final String BROADCAST_DOWNLOADING = "com.galbetra.FrasesDeLluvia.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.galbetra.FrasesDeLluvia.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.galbetra.FrasesDeLluvia.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.galbetra.FrasesDeLluvia.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.galbetra.FrasesDeLluvia.FileDownloader.broadcast.CANCELLED";

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each transfer; read from the main thread by onDestroy and cancel handling so
     * they can flag the running transfer.
     */
    volatile DownloadProgressListener progressListener;
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Read by onHandleIntent after the download returns, to choose the cancelled broadcast over
     * the downloaded one.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener, so a running transfer sees cancellation at its
        // next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long time = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel with no timestamp, or a current request with none, always passes;
                    // otherwise a cancel stamped 100 against a request stamped 120 is ignored,
                    // since it predates that request.
                    final boolean timeOkay = time == 0 || this.timestamp == 0 || time >= this.timestamp;
                    // A null URI cancels whatever is running; an empty URI never matches;
                    // otherwise it must equal the current request's URI.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timeOkay)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Reports the current request's URI, but with the cancel intent's extras.
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // The superclass queues every intent, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels are queued too, so that the worker's stopSelf(startId) still counts them.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in fields so that cancel requests arriving on the main thread can be matched
        // against this request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are replaced unless the caller passes false.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);
        // Checked before the file result, so a cancelled transfer reports cancelled even if a file
        // came back; a null file means the error was already broadcast.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the target file on success or when an existing file is kept, and null after an
     * IOException whose message has already been broadcast.
     */
    private File downloadFile(final String fromUri, String toPath, final String acceptHeader, final Collection<String> unacceptableTypes, final boolean overwrite, Intent originalIntent) {

        if (fromUri == null || toPath == null) {
            return null;
        }
        // For a directory target and a URL such as .../a.mp3, the name guessed from the URL is
        // appended to the directory.
        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URL appended. If none can be guessed,
        // IllegalArgumentException escapes to the caller.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // An existing file is returned without any transfer, so the caller goes straight to the
        // downloaded broadcast with no progress events.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees it however the
                // acquire went.
                wifiLock.setReferenceCounted(false);
                try {
                    // May throw UnsupportedOperationException
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            broadcastDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);
            // A copy of the request intent, so progress broadcasts carry the request's extras.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            FileFetcher.download(fromUri, toFile, acceptHeader, unacceptableTypes, progressListener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // isHeld guards against release after a failed acquire.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADING);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Turns FileFetcher callbacks into progress broadcasts; its cancelled flag, set from the main
     * thread, is what onProgress returns.
     */
    final class DownloadProgressListener implements FileFetcher.ProgressListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total size, with a floor of 2,097,152 bytes (2 MiB): 100,000,000 bytes
            // gives 5,000,000, while 10,000,000 gives 500,000, which is raised to 2,097,152, as is
            // the result before setTotalBytes is called.
            int piece = (int) (totalBytes * 0.05d);
            if (piece < 2097152)
                piece = 2097152;
            return piece;
        }

        @Override
        public final boolean onProgress(long bytesSoFar) {
            if (!cancelled) {
                broadcastProgress(fromUri, bytesSoFar, totalBytes, originalIntent);
            }
            // Once cancelled, no more progress is broadcast, and true is handed back to
            // FileFetcher.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * totalBytes is whatever setTotalBytes last stored, 0 if it was never called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PROGRESS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }
        // The request's extras are copied first, so these explicit values override any same-named
        // keys from the request.
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the downloading, progress and downloaded broadcasts, this one tolerates a request
        // without extras.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Cancels sent from onStartCommand copy the cancel intent's extras, not the download
        // request's.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(i);
    }
}
