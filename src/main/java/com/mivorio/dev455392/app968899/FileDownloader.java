/*
 * A background service that downloads one file per request intent and reports each stage through
 * local broadcasts. IntentService runs onHandleIntent on a single worker thread, one intent at a
 * time; it reads the extras and calls downloadFile, which holds a Wi-Fi lock and hands the
 * transfer to FileTransfer.download with a DownloadProgressListener. Every broadcast (DOWNLOADING,
 * PROGRESS, DOWNLOADED, ERROR, CANCELLED) copies the request's extras so receivers can match it to
 * their request. Cancel requests arrive through onStartCommand on the main thread. They match
 * against the volatile fromUri and timestamp of the current job, then set the volatile cancelled
 * flags that the worker thread and the listener read.
 */
package com.mivorio.dev455392.app968899;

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

    /**
     * Written on the main thread by onStartCommand or onDestroy and read on the worker thread
     * after downloadFile returns, so it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * The URI and timestamp of the request now on the worker thread. onStartCommand compares
     * cancel requests against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Assigned in onCreate. Every broadcast method uses it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download so a cancel can reach the transfer in progress.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() { super("FileDownloader"); }

    /**
     * Returns the destination file after a transfer, or at once when the file exists and overwrite
     * is false. Returns null for null arguments or after an IOException, which is broadcast as
     * ERROR first. Throws IllegalArgumentException when a directory is given and no file name can
     * be guessed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if(fromUri == null || toPath == null) {
            return null;
        }

        File destinationFile = new File(toPath);
        if(destinationFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if(filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destinationFile = new File(destinationFile, filename);
        }
        if(overwrite || !destinationFile.exists()) {

            WifiManager.WifiLock lock =
                    ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                            .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if(lock != null) {
                    // With reference counting off, the single release in finally frees the lock
                    // however often it was acquired. A failed acquire is only logged, and the
                    // download goes ahead without the lock.
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                final String currentPath = destinationFile.getAbsolutePath();

                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev455392.app968899.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if(originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.mivorio.dev455392.app968899.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev455392.app968899.extra.TO_PATH", currentPath);

                broadcastManager.sendBroadcast(intent);

                // A new listener per download, so the cancelled flag of an earlier transfer cannot
                // leak into this one.
                progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                FileTransfer.download(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, progressListener);

                // Returned even when cancelled. onHandleIntent checks the cancelled flag itself
                // before it reports success.
                return destinationFile;

            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                // Runs on success and on failure, so the Wi-Fi lock is never left held after a
                // download.
                if(lock != null && lock.isHeld()) {
                    lock.release();
                }
            }
        } else {
            return destinationFile;
        }
        // Reached only when the transfer threw an IOException.
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app968899.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extras are null-checked because cancel requests and bare intents may carry none.
        if(originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev455392.app968899.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app968899.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev455392.app968899.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app968899.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags so a transfer still running on the worker thread sees the cancellation
        // at its next progress callback.
        cancelled = true;
        if(progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in fields, not locals, so onStartCommand on the main thread can compare cancel
        // requests with the running job.
        fromUri = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev455392.app968899.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableHttpContentTypes = intent.getStringArrayListExtra("com.mivorio.dev455392.app968899.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing OVERWRITE extra means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app968899.extra.OVERWRITE", true);
        if(fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(fromUri, toPath, acceptHeader,
                    unacceptableHttpContentTypes, overwrite, intent);

            // A cancellation outranks a returned file, so a cancelled job never reports
            // DOWNLOADED.
            if(cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if(file != null) {
                Intent downloadCompletedIntent = new Intent();
                downloadCompletedIntent.setAction("com.mivorio.dev455392.app968899.FileDownloader.broadcast.DOWNLOADED");
                downloadCompletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if(intent != null) {
                    downloadCompletedIntent.putExtras(intent.getExtras());
                }
                downloadCompletedIntent.putExtra("com.mivorio.dev455392.app968899.extra.FROM_URI", fromUri);
                downloadCompletedIntent.putExtra("com.mivorio.dev455392.app968899.extra.TO_PATH", file.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadCompletedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            String action = intent.getAction();
            // Cancels are handled here because onHandleIntent is busy with the running download,
            // and a queued cancel would run only after it.
            if(action != null && action.equals("com.mivorio.dev455392.app968899.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev455392.app968899.extra.TIMESTAMP", 0);

                boolean validToCancel;
                // A zero timestamp on either side matches any job. Otherwise the cancel must not
                // predate the download: with a job at 1000, a cancel stamped 900 is ignored, while
                // 1000 or 1500 cancels it.
                if(cancelTimestamp == 0 || timestamp == 0) {
                    validToCancel = true;
                } else {
                    validToCancel = cancelTimestamp >= timestamp;
                }
                // A missing URI cancels whatever is running, an empty URI never cancels, and any
                // other URI must equal the current job's URI.
                if(uri == null || (uri.length() > 0 && uri.equals(fromUri) && validToCancel)) {
                    cancelled = true;
                    if(progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The intent, a cancel included, still goes to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns transfer callbacks into PROGRESS broadcasts and reports the cancelled flag back to the
     * transfer. totalBytes stays 0 until setTotalBytes is called.
     */
    private final class DownloadProgressListener implements FileTransfer.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressStep() {
            // Returns the larger of 5% of the total and 2 MiB. A 100 MiB total gives 5 MiB, a 10
            // MiB total gives 2 MiB, and an unknown total (0) also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled ) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev455392.app968899.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.mivorio.dev455392.app968899.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev455392.app968899.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivorio.dev455392.app968899.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(intent);
            }
            // Returned even when no broadcast was sent, so the transfer learns that it was
            // cancelled.
            return cancelled;
        }
    }
}
