/*
 * Runs file downloads on the IntentService worker thread. onHandleIntent reads the source URL,
 * destination path and options from intent extras and hands them to downloadFile, which fetches
 * over HTTP while holding a Wi-Fi lock. Outcomes go out as DOWNLOADING, PROGRESS, DOWNLOADED,
 * ERROR and CANCELLED broadcasts. Cancellation arrives in onStartCommand or onDestroy on the main
 * thread, which set the volatile cancelled flags on the service and on the current
 * ProgressBroadcaster, while sourceUri lets a cancel be matched to the download in progress.
 */
package com.dorvarel.quranalluhaidan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * Written by onStartCommand and onDestroy on the main thread and read by the worker after
     * downloadFile returns, so it is volatile.
     */
    private volatile boolean    cancelled;
    /**
     * URL of the intent being handled; onStartCommand compares a cancel request's URL against it.
     */
    private volatile String     sourceUri;

    /**
     * Replaced for each download so that a cancel can reach the running transfer's progress
     * callback.
     */
    ProgressBroadcaster         listener;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the destination file on success, or at once if it exists and overwrite is false. It
     * returns null on null arguments or after an IOException, and throws IllegalArgumentException
     * when no file name can be derived.
     */
    private File downloadFile(String sourceUrl, String saveTo, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, boolean overwrite)
    {
        if (sourceUrl == null || saveTo == null) return null;

        File destFile = new File(saveTo);

        // A directory target gets a name derived from the URL, so a URL ending in "/track.mp3"
        // saved to a music folder would typically become that folder plus "track.mp3".
        if (destFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(sourceUrl, null, null);
            if (fileName == null) {
                //We couldn't figure out the filename
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, fileName);
        }

        // This early return skips the network, the Wi-Fi lock and every broadcast.
        if (!overwrite && destFile.exists()) {
            return destFile;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE))
            .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees it
                // however acquire was reached.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged and the download carries on without the
                    // lock.
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String path = destFile.getAbsolutePath();

            // Announces the start with the resolved absolute path before any connection is opened.
            Intent broadcastRequest = new Intent();
            broadcastRequest.setAction("com.dorvarel.quranalluhaidan.FileDownloader.broadcast.DOWNLOADING");
            broadcastRequest.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastRequest.putExtra("com.dorvarel.quranalluhaidan.extra.FROM_URI", sourceUrl);
            broadcastRequest.putExtra("com.dorvarel.quranalluhaidan.extra.TO_PATH", path);
            sendBroadcast(broadcastRequest);

            listener = new ProgressBroadcaster(sourceUrl);
            if (sourceUrl == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpUtils.openConnection(sourceUrl, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // The type check runs only when a list was supplied. FileNotFoundException is an
                // IOException, so a rejected type ends in the catch below as an ERROR broadcast
                // carrying "Unacceptable content-type.".
                if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(connection, destFile, listener);
            }
            return destFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(sourceUrl, e.getMessage());
        }
        finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String sourceUrl)
    {
        Intent broadcastRequest = new Intent();
        broadcastRequest.setAction("com.dorvarel.quranalluhaidan.FileDownloader.broadcast.CANCELLED");
        broadcastRequest.putExtra("com.dorvarel.quranalluhaidan.extra.FROM_URI", sourceUrl);
        broadcastRequest.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastRequest);
    }

    private void broadcastError(String sourceUrl, String error)
    {
        Intent broadcastRequest = new Intent();
        broadcastRequest.setAction("com.dorvarel.quranalluhaidan.FileDownloader.broadcast.ERROR");
        broadcastRequest.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastRequest.putExtra("com.dorvarel.quranalluhaidan.extra.FROM_URI", sourceUrl);
        broadcastRequest.putExtra("com.dorvarel.quranalluhaidan.extra.ERROR_MESSAGE", error);
        sendBroadcast(broadcastRequest);
    }

    @Override
    public void onDestroy()
    {
        // Setting both flags lets a download still running on the worker see the cancellation
        // through onProgress and then report CANCELLED.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Stored before validation so that a cancel arriving mid-download can be matched to this
        // request.
        this.sourceUri = intent.getStringExtra("com.dorvarel.quranalluhaidan.extra.FROM_URI");
        String destinationFile = intent.getStringExtra("com.dorvarel.quranalluhaidan.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.dorvarel.quranalluhaidan.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dorvarel.quranalluhaidan.extra.UNACCEPTABLE_MIME_TYPES");
        // Missing OVERWRITE means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.dorvarel.quranalluhaidan.extra.OVERWRITE", true);
        if (sourceUri == null || destinationFile == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File localFile = downloadFile(sourceUri, destinationFile, acceptHeader, unacceptableMimeTypes, overwrite);
        // Checked after downloadFile returns, so a cancelled run reports CANCELLED instead of
        // DOWNLOADED even when a file came back.
        if (cancelled) {
            broadcastCancelled(sourceUri);
            return;
        }
        boolean autoplay;
        // A null result sends nothing more here, since downloadFile has already broadcast the
        // error or was given null arguments.
        if (localFile != null) {
            autoplay = intent.getBooleanExtra("com.dorvarel.quranalluhaidan.extra.AUTOPLAY", false);
            String savedFile = localFile.getAbsolutePath();
            Intent broadcastNotification = new Intent();
            broadcastNotification.setAction("com.dorvarel.quranalluhaidan.FileDownloader.broadcast.DOWNLOADED");
            broadcastNotification.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastNotification.putExtra("com.dorvarel.quranalluhaidan.extra.FROM_URI", sourceUri);
            broadcastNotification.putExtra("com.dorvarel.quranalluhaidan.extra.TO_PATH", savedFile);
            broadcastNotification.putExtra("com.dorvarel.quranalluhaidan.extra.AUTOPLAY", autoplay);
            sendBroadcast(broadcastNotification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread, so a cancel takes effect at once instead of
        // waiting in the IntentService queue behind the current download.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.dorvarel.quranalluhaidan.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.dorvarel.quranalluhaidan.extra.FROM_URI");
                // A null URI cancels whatever is current, and an empty string never matches.
                // Otherwise it must equal sourceUri, so cancelling "a.mp3" while "b.mp3" downloads
                // does nothing.
                if (uri == null || (uri.length() > 0 && uri.equals(sourceUri))) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(sourceUri);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Sends PROGRESS broadcasts for one URL, and its cancelled flag is passed back to HttpUtils
     * through onProgress.
     */
    private final class ProgressBroadcaster implements HttpUtils.ProgressListener
    {
        private String sourceUri;
        private long downloadedBytes;
        volatile boolean cancelled;

        ProgressBroadcaster(String sourceUri)
        {
            this.sourceUri = sourceUri;
        }

        @Override
        public final boolean onProgress(long downloaded)
        {
            if (!cancelled) {
                Intent broadcastRequest = new Intent();
                broadcastRequest.setAction("com.dorvarel.quranalluhaidan.FileDownloader.broadcast.PROGRESS");
                broadcastRequest.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastRequest.putExtra("com.dorvarel.quranalluhaidan.extra.FROM_URI", sourceUri);
                broadcastRequest.putExtra("com.dorvarel.quranalluhaidan.extra.PROGRESS_BYTES", downloaded);
                // PROGRESS_BYTES carries the value passed to onProgress, while TOTAL_BYTES carries
                // the running sum of every addBytes call so far.
                broadcastRequest.putExtra("com.dorvarel.quranalluhaidan.extra.TOTAL_BYTES", downloadedBytes);
                FileDownloader.this.sendBroadcast(broadcastRequest);
            }
            // Returned even when no broadcast was sent, so it is true from the moment a cancel
            // sets the flag.
            return cancelled;
        }

        @Override
        public final void addBytes(long bytes) {
            downloadedBytes += bytes;
        }
    }
}
