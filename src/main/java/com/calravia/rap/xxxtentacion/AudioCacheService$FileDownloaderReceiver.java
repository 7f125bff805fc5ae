/*
 * Turns the file downloader's broadcasts into updates of the owning service's cache entries and
 * relays them as AudioCache broadcasts. Each branch reads the source URI from the intent and acts
 * only when the cache already holds an entry for it. DOWNLOADING and DOWNLOADED set the entry's
 * status and pass on the target path. DOWNLOADED also marks the entry downloaded and forwards the
 * autoplay flag. CANCELLED and ERROR record the status, and only ERROR broadcasts.
 */
package com.calravia.rap.xxxtentacion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver 
	extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService s) {
		super();
		this.service = s;
	}

	@Override
	public void onReceive(Context context, Intent i) {
        final String action = i.getAction();
        
        // data fields
        String fromUri, toPath;
        boolean autoplay = false;

        if("com.calravia.rap.xxxtentacion.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            fromUri = i.getStringExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI");
            // URIs without a cache entry are ignored, so no new entries are created from
            // downloader broadcasts.
            if(fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                toPath = i.getStringExtra("com.calravia.rap.xxxtentacion.extra.TO_PATH");
                this.service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADING);
                this.service.broadcastDownloading(fromUri, toPath);
            }
        }
        // This is a separate if rather than an else-if, but the action strings differ, so at most
        // one branch runs per intent.
        if("com.calravia.rap.xxxtentacion.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            fromUri = i.getStringExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                toPath = i.getStringExtra("com.calravia.rap.xxxtentacion.extra.TO_PATH");
                // The downloaded flag is what download() and delete() check through isDownloaded,
                // so it is set along with the status.
                this.service.cache.setDownloaded(fromUri, true);
                this.service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADED);
                autoplay = i.getBooleanExtra("com.calravia.rap.xxxtentacion.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(fromUri, toPath, autoplay);
            }
        } else if("com.calravia.rap.xxxtentacion.FileDownloader.broadcast.CANCELLED".equals(action)) {
            fromUri = i.getStringExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                // A cancel only records the status; no AudioCache broadcast is sent for it.
                this.service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);
            }
        } else if("com.calravia.rap.xxxtentacion.FileDownloader.broadcast.ERROR".equals(action)) {
            fromUri = i.getStringExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                this.service.cache.setStatus(fromUri, DownloadStatus.ERROR);
                final String errorMsg = i.getStringExtra("com.calravia.rap.xxxtentacion.extra.ERROR_MESSAGE");
                // A non-empty message from the downloader is passed on. Otherwise a generic error
                // with an empty FILE extra is sent.
                if(errorMsg != null && errorMsg.length() > 0) {
                    this.service.broadcastFileError(errorMsg);
                } else {
                    this.service.broadcastError();
                }
            }
        }
	}
	
}
