/*
 * Receives the saver's SAVED, CANCELLED and ERROR broadcasts for the owning AudioCacheService.
 * Each outcome relays a broadcast and clears the saving flag. Each outcome then starts any load
 * that load() deferred until the save finished. Deferral example: with pendingFile "a.dat",
 * load("b.dat") sets queuedLoad to "b.dat" and saves "a.dat". When any reply for "a.dat" arrives
 * here, "b.dat" is loaded.
 */
package com.calravia.rap.xxxtentacion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver 
	extends BroadcastReceiver 
{
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService s) {
		super();
		this.service = s;
	}
	
	
	@Override
	public void onReceive(Context context, Intent i) {
        final String action = i.getAction();
        String fileName;

        if("com.calravia.rap.xxxtentacion.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        	fileName = i.getStringExtra("com.calravia.rap.xxxtentacion.extra.FILENAME");
        	// Only the reply for the file in savingFile is acted on; replies for other files are
        	// dropped.
        	if(fileName != null && fileName.equals(this.service.savingFile)) {
        		this.service.broadcastSaved(fileName);
        		this.service.saving = false;
        		this.service.savingFile = "";
        		// run a load that was waiting for this save
        		if(this.service.queuedLoad != null && this.service.queuedLoad.length() > 0) {
        			// queuedLoad is cleared afterwards even when startLoad skips the file because
        			// it is already loading, so the queue never holds a stale name.
        			this.service.startLoad(this.service.queuedLoad);
        			this.service.queuedLoad = "";
        		}
        	}
        } else if("com.calravia.rap.xxxtentacion.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        	fileName = i.getStringExtra("com.calravia.rap.xxxtentacion.extra.FILENAME");
        	if(fileName != null && fileName.equals(this.service.savingFile)) {
        		this.service.broadcastCancelled(fileName);
        		this.service.saving = false;
        		this.service.savingFile = "";
        		// run a load that was waiting for this save
        		if(this.service.queuedLoad != null && this.service.queuedLoad.length() > 0) {
        			this.service.startLoad(this.service.queuedLoad);
        			this.service.queuedLoad = "";
        		}
        	}
        } else if("com.calravia.rap.xxxtentacion.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        	fileName = i.getStringExtra("com.calravia.rap.xxxtentacion.extra.FILENAME");
        	if(fileName != null && fileName.equals(this.service.savingFile)) {
        		this.service.broadcastError();
        		this.service.saving = false;
        		this.service.savingFile = "";
        		// run a load that was waiting for this save
        		if(this.service.queuedLoad != null && this.service.queuedLoad.length() > 0) {
        			this.service.startLoad(this.service.queuedLoad);
        			this.service.queuedLoad = "";
        		}
        	}
        }
	}
	
}
