/*
 * Receives the loader's LOADED, CANCELLED and ERROR broadcasts and applies them to the owning
 * AudioCacheService's shared load state. On LOADED it swaps in the received cache map and records
 * the file as pendingFile. On every outcome it relays a broadcast and clears the loading flag and
 * file name.
 */
package com.calravia.rap.xxxtentacion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver 
	extends BroadcastReceiver 
{
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService s) {
		super();
		this.service = s;
	}
	
	
	@Override
	public void onReceive(Context context, Intent i) {
        final String action = i.getAction();
        String fileName;

        if("com.calravia.rap.xxxtentacion.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        	fileName = i.getStringExtra("com.calravia.rap.xxxtentacion.extra.FILENAME");
        	// Replies are matched against loadingFile, so a broadcast for any other file changes
        	// nothing.
        	if(fileName != null && fileName.equals(this.service.loadingFile)) {
        		this.service.pendingFile = fileName;
        		// The whole cache object is replaced by the map carried in the intent, not merged
        		// into the old one.
        		this.service.cache = i.getParcelableExtra("com.calravia.rap.xxxtentacion.extra.AUDIO_CACHE");
        		// If this file was also queued, the queue is cleared so a later save reply does
        		// not load it a second time.
        		if(fileName.equals(this.service.queuedLoad)) {
        			this.service.queuedLoad = "";
        		}
                // The listener is attached to the newly received map here, because the map was
                // replaced above.
                this.service.cache.setListener(new CacheMapListener(this));
        		this.service.broadcastLoaded(fileName);
        		this.service.loading = false;
        		this.service.loadingFile = "";
        	}
        } else if("com.calravia.rap.xxxtentacion.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        	fileName = i.getStringExtra("com.calravia.rap.xxxtentacion.extra.FILENAME");
        	if(fileName != null && fileName.equals(this.service.loadingFile)) {
        		this.service.broadcastCancelled(fileName);
        		this.service.loading = false;
        		this.service.loadingFile = "";
        	}
        } else if("com.calravia.rap.xxxtentacion.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        	fileName = i.getStringExtra("com.calravia.rap.xxxtentacion.extra.FILENAME");
        	if(fileName != null && fileName.equals(this.service.loadingFile)) {
        		this.service.broadcastError();
        		this.service.loading = false;
        		this.service.loadingFile = "";
        	}
        }
	}
}
