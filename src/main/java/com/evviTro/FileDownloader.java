/*
 * An IntentService that downloads a URI to a file and reports each stage (downloading, progress,
 * downloaded, error, cancelled) as local broadcasts carrying the caller's extras. Download intents
 * run one at a time on the worker thread in onHandleIntent, which records fromUri and timestamp
 * and then calls download(). download() holds a Wi-Fi lock around FileTransfer.download and passes
 * it a DownloadProgressListener. Cancel intents are matched on the main thread in onStartCommand
 * against the recorded URI and timestamp. They set the volatile cancelled flags on the service and
 * the listener, and onProgress hands the flag back to FileTransfer.
 */
package com.evviTro;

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
 * An {@link IntentService} subclass for handling asynchronous file download
 * requests and reporting progress via broadcast intents.
 */
public class FileDownloader extends IntentService {
    /**
     * URI and timestamp of the request being handled; written on the worker thread and read on the
     * main thread to match cancels, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after download() returns
     * to send the cancelled broadcast instead of the downloaded one.
     */
    private volatile boolean cancelled;

    /**
     * Listener of the current transfer, replaced on each download; the cancel paths set its own
     * flag so the running transfer sees it at the next onProgress.
     */
    DownloadProgressListener progressListener;

    /**
     * Obtained in onCreate; every broadcast helper dereferences it.
     */
    LocalBroadcastManager broadcastManager;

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
        // Flags the running transfer so its next onProgress call reports cancellation.
        cancelled = true;
        if(progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if(action.equals(ACTION_CANCEL)) {
                    final String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                    // A cancel is stale only when both timestamps are non-zero and the cancel's is
                    // older: with a current timestamp of 2000, a cancel carrying 1500 is rejected,
                    // while 0 or 2500 is accepted.
                    final boolean validTimestamp = !(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp);
                    // A cancel without a URI stops whatever is running; otherwise the URI must be
                    // non-empty and equal to the current one, so an empty string never matches.
                    if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && validTimestamp)) {
                        cancelled = true;
                        if(progressListener != null)
                            progressListener.cancelled = true;
                        // Reports the current download's URI, overriding the FROM_URI extra copied
                        // from the cancel intent.
                        broadcastCancelled(this.fromUri, intent);
                        this.stopSelf();
                    }
                }
            }
        }

        // Every intent, cancels included, is still handed on so that IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was handled in onStartCommand; it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) return;

        // Recording these before the transfer starts is what lets a later cancel match this
        // request; a missing timestamp stays 0 and disables the stale check.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true; with false an existing target file is returned without downloading.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {

            // download() returns the file on success or reuse, and null after an IOException whose
            // error it has already broadcast, so nothing more is sent then.
            final File file = download(fromUri, toPath, accept, unacceptableMimeTypes, overwrite, intent);
            if(cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null)
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);

        } else {
            // fromUri may be null here and is broadcast as such.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Callbacks for FileTransfer; it carries a copy of the request intent so progress broadcasts
     * include the caller's extras.
     */
    final class DownloadProgressListener implements FileTransfer.ProgressCallback {
        private Intent intent;
        private String fromUri;
        private long totalBytes;
        /**
         * Written from the main thread by the cancel paths and read on the worker thread.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        /**
         * For 100 MB the chunk is 5 MB; for 10 MB or an unknown total of 0 the 2 MB floor applies.
         * Totals above about 43 GB saturate the int cast at Integer.MAX_VALUE.
         */
        @Override
        public final int getChunkSize() {
            // chunk size of 5% of the total file size, but at least 2 MB
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // Once cancelled, progress broadcasts stop and true is returned.
            if(!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            return cancelled;
        }
    }

    /**
     * Resolves the target file, reuses it when overwriting is off, otherwise transfers under a
     * Wi-Fi lock; returns null only after an IOException or when either argument is null.
     */
    private File download(String fromUri, String toPath, final String accept, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
        if (fromUri != null && toPath != null) {
            // if we got a directory path then guess the filename and append to path
            File file = new File(toPath);
            if (file.isDirectory()) {
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                // This exception is not caught in this class.
                if(filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                file = new File(file, filename);
            }

            // if the file already exists and we're allowed to use it then do so
            if (!overwrite && file.exists()) return file;

            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A full-mode lock keeps Wi-Fi active during the transfer; not reference counted, so
            // the single release in finally frees it whatever happened.
            final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");
            try {
                if(wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (final UnsupportedOperationException e) {
                        e.printStackTrace(); // just log it; the download continues without the WifiLock
                    }
                }

                try {
                    broadcastDownloading(fromUri, file.getAbsolutePath(), intent);

                    // request download
                    progressListener = new DownloadProgressListener(fromUri, new Intent(intent));

                    FileTransfer.download(fromUri, file, accept, unacceptableMimeTypes, progressListener);
                    // Also reached when the transfer stopped on cancellation; the caller
                    // distinguishes that case through the cancelled flag.
                    return file;
                } catch (final IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                }
            } finally {
                // Runs on every exit, including unchecked exceptions; isHeld guards the case where
                // acquire threw.
                if(wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Broadcasts that the download was cancelled.
     */
    private void broadcastCancelled(final String fromUri, final Intent intent) {
        // Unlike the other helpers, this one also handles an intent without extras.
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// make sure any extras that the caller passed through to us are passed along with broadcast
        if (intent != null && intent.getExtras() != null)
            cancelledIntent.putExtras(intent.getExtras());

        // Put after the copied extras so it overrides any FROM_URI the caller sent.
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Broadcasts that the download has started.
     */
    private void broadcastDownloading(final String fromUri, final String toPath, final Intent intent) {
        final Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// make sure any extras that the caller passed through to us are passed along with broadcast
        if (intent != null)
            downloadingIntent.putExtras(intent.getExtras());

        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // The resolved absolute path, which may include a guessed filename, replaces the path the
        // caller requested.
        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * Broadcasts the download progress.
     */
    private void broadcastProgress(final String fromUri, final long progress, final long max, final Intent intent) {
        final Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_PROGRESS);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // make sure any extras that the caller passed through to us are passed along with broadcast
        if (intent != null)
            progressIntent.putExtras(intent.getExtras());

        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        // The total last given to setTotalBytes, or 0 if it was never set.
        progressIntent.putExtra(EXTRA_TOTAL_BYTES, max);

        broadcastManager.sendBroadcast(progressIntent);
    }

    /**
     * Broadcasts that the download has finished.
     */
    private void broadcastDownloaded(final String fromUri, final String toPath, final Intent intent) {
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // make sure any extras that the caller passed through to us are passed along with broadcast
        if (intent != null)
            downloadedIntent.putExtras(intent.getExtras());

        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // Absolute path of the file actually written or reused.
        downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Broadcasts a download error.
     */
    private void broadcastError(final String fromUri, final String errorMessage, final Intent intent) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // make sure any extras that the caller passed through to us are passed along with broadcast
        if (intent != null)
            errorIntent.putExtras(intent.getExtras());

        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // May be null, since IOException messages are optional.
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Cancel requests use this action; any other action, or none, is treated as a download
     * request.
     */
    private static final String ACTION_CANCEL = "com.evviTro.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.evviTro.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.evviTro.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.evviTro.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.evviTro.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.evviTro.extra.OVERWRITE";

    /**
     * Lets a cancel name the request it targets, so a cancel for an earlier request of the same
     * URI is ignored.
     */
    private static final String EXTRA_TIMESTAMP = "com.evviTro.extra.TIMESTAMP";

    private static final String EXTRA_PROGRESS_BYTES = "com.evviTro.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.evviTro.extra.TOTAL_BYTES";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BROADCAST_DOWNLOADED = "com.evviTro.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.evviTro.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.evviTro.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_ERROR = "com.evviTro.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.evviTro.FileDownloader.broadcast.CANCELLED";

    private static final String EXTRA_ERROR_MESSAGE = "com.evviTro.extra.ERROR_MESSAGE";
}
