package com.calravia.rap.xxxtentacion;

/**
 * Passes one download's progress on as FileDownloader PROGRESS broadcasts for its source URI.
 * Setting cancelled makes HttpDownloader.saveToFile stop.
 */
public class DownloadProgressListener {
    /**
     * Volatile because the main thread sets it while the worker thread saves.
     */
    volatile boolean cancelled;
    private final FileDownloader downloader;
    private final String fromUri;

    public DownloadProgressListener(FileDownloader downloader, String fromUri) {
        this.downloader = downloader;
        this.fromUri = fromUri;
    }

    final void onProgress(long progressBytes, long totalBytes) {
        downloader.broadcastProgress(fromUri, progressBytes, totalBytes);
    }
}
