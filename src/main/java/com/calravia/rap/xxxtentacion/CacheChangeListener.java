package com.calravia.rap.xxxtentacion;

/**
 * Passes each status change of the service's cache on as an AudioCache STATUS_CHANGE broadcast
 * and to the listener a client set on the service.
 */
public class CacheChangeListener 
	implements AudioCacheListener
{
	final AudioCacheService service;

	public CacheChangeListener(AudioCacheService s) {
		super();
		this.service = s;
	}

	@Override
	public void onStatusChange(String from, DownloadStatus status) {
		this.service.broadcastStatusChange(from, status);
		if(this.service.listener != null) {
			this.service.listener.onStatusChange(from, status);
		}
	}
}
