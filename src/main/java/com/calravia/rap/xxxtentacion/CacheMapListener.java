package com.calravia.rap.xxxtentacion;

/**
 * The listener of a map that the loader receiver put in the service; it passes changes on as
 * CacheChangeListener does.
 */
public class CacheMapListener 
	extends CacheChangeListener
{
	public CacheMapListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
