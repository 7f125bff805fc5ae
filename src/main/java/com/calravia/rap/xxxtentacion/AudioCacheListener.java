package com.calravia.rap.xxxtentacion;

/**
 * Told by the cache each time an entry's status is set.
 */
public interface AudioCacheListener {
	void onStatusChange(String from, DownloadStatus status);
}
