/*
 * Downloads a file from a URI named in an intent to a device path on the IntentService worker
 * thread, and reports each stage as broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR. onHandleIntent reads the job's extras and calls downloadFile. downloadFile resolves the
 * target file, holds a Wi-Fi lock, and hands the connection from HttpDownloader to a
 * DownloadProgressListener for saving. Cancel requests arrive on the main thread in
 * onStartCommand, and onDestroy also runs there. Both set the shared cancelled flags on the
 * service and on the current listener, which the worker thread reads.
 */
package com.calravia.rap.xxxtentacion;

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

public class FileDownloader extends IntentService {
    /**
     * Holds the URI of the job the worker is running, so that onStartCommand on the main thread
     * can match cancel requests against it; volatile so the main thread sees the worker's latest
     * write.
     */
    private volatile String sourceUri;
    /**
     * Checked by onHandleIntent after downloadFile returns, to decide between a CANCELLED and a
     * DOWNLOADED broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download; both cancel paths set its cancelled field.
     */
    DownloadProgressListener downloadListener;

    // An IntentService must always have a constructor that calls the super constructor.
    // The string supplied to the super constructor is used to give a name to the IntentService's worker thread.
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file if it was saved, if it already existed and overwrite is false, or if
     * no connection was opened; returns null for null arguments or after an IOException, which is
     * first broadcast as ERROR; an unguessable file name throws instead.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri != null && toPath != null) {
            File targetFile = new File(toPath);
            if (targetFile.isDirectory()) {
                // A directory target takes its file name from the source URL, since no
                // disposition or MIME type is passed here.
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName != null) {
                    targetFile = new File(targetFile, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite false and an existing file, no network access happens, and the caller
            // still reports the existing file as DOWNLOADED.
            if (overwrite || !targetFile.exists()) {
                WifiManager.WifiLock wifiLock = null;
                try {
                    WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock;
                        // if acquire is unsupported, the download goes on without the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException uoe) {
                            uoe.printStackTrace();
                        }
                    }


                    // Sends the resolved absolute path, so a directory target such as
                    // /sdcard/Music with a URI ending in song.mp3 is reported as
                    // /sdcard/Music/song.mp3.
                    Intent bIntent = new Intent();
                    bIntent.setAction("com.calravia.rap.xxxtentacion.FileDownloader.broadcast.DOWNLOADING");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI", fromUri);
                    bIntent.putExtra("com.calravia.rap.xxxtentacion.extra.TO_PATH", targetFile.getAbsolutePath());
                    sendBroadcast(bIntent);

                    downloadListener = new DownloadProgressListener(this, fromUri);
                    // A null connection skips saving, but targetFile is still returned below.
                    HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            // FileNotFoundException is an IOException, so the catch below reports
                            // this as an ERROR broadcast with this message.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpDownloader.saveToFile(connection, targetFile, downloadListener);
                    }

                    return targetFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage());
                } finally {
                    // Runs on every exit, including the return above and exceptions not caught
                    // here.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                return targetFile;
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.calravia.rap.xxxtentacion.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.calravia.rap.xxxtentacion.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI", fromUri);
        intent.putExtra("com.calravia.rap.xxxtentacion.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    /**
     * Package-visible, unlike the other broadcast helpers; reports the bytes received so far
     * against the total.
     */
    final void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        Intent intent = new Intent();
        intent.setAction("com.calravia.rap.xxxtentacion.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI", fromUri);
        intent.putExtra("com.calravia.rap.xxxtentacion.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.calravia.rap.xxxtentacion.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Marks the service and the running listener as cancelled, so the download in progress
        // reports CANCELLED rather than DOWNLOADED.
        cancelled = true;
        if (downloadListener != null) {
            downloadListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in the field so that cancel requests handled in onStartCommand can match the job
        // that is running now.
        sourceUri = intent.getStringExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI");
        String targetPath = intent.getStringExtra("com.calravia.rap.xxxtentacion.extra.TO_PATH");
        String acceptHdr = intent.getStringExtra("com.calravia.rap.xxxtentacion.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.calravia.rap.xxxtentacion.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.calravia.rap.xxxtentacion.extra.OVERWRITE", true);

        // Check that the source and destination were set
        if (sourceUri != null && targetPath != null) {
            File targetFile = downloadFile(sourceUri, targetPath, acceptHdr, unacceptableMimeTypes, overwrite);

            // Cancellation is checked first, so a cancelled job never reports DOWNLOADED; the only
            // null result reachable here follows an IOException, whose ERROR was already
            // broadcast.
            if (cancelled) {
                broadcastCancelled(sourceUri);
            } else if (targetFile != null) {
                // The AUTOPLAY flag is echoed back to receivers, defaulting to false.
                boolean autoplay = intent.getBooleanExtra("com.calravia.rap.xxxtentacion.extra.AUTOPLAY", false);
                Intent bIntent = new Intent();// Create intent broadcaster
                bIntent.setAction("com.calravia.rap.xxxtentacion.FileDownloader.broadcast.DOWNLOADED");
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bIntent.putExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI", sourceUri);
                bIntent.putExtra("com.calravia.rap.xxxtentacion.extra.TO_PATH", targetFile.getAbsolutePath());
                bIntent.putExtra("com.calravia.rap.xxxtentacion.extra.AUTOPLAY", autoplay);

                sendBroadcast(bIntent);
            }
        } else {
            // The source URI in this error broadcast may be null.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread, because a queued intent would wait behind the
            // running download.
            if (action != null && action.equals("com.calravia.rap.xxxtentacion.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI");
                // A null FROM_URI cancels whatever is running; an empty or non-matching URI
                // cancels nothing and falls through to be queued, e.g. a running "a" with a cancel
                // for "b".
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri))) {
                    cancelled = true;
                    if (downloadListener != null) {
                        downloadListener.cancelled = true;
                    }
                    broadcastCancelled(sourceUri);
                    stopSelf();
                    // Not queued: as a job it has no TO_PATH and would report an error.
                    return START_NOT_STICKY;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
