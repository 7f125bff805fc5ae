package com.calravia.rap.xxxtentacion;

import android.os.Binder;

/**
 * What onBind returns: it gives a bound client the service itself.
 */
public class ServiceBinder 
	extends Binder
{
	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService s) {
		super();
		this.service = s;
	}

	public AudioCacheService getService() {
		return this.service;
	}
}
