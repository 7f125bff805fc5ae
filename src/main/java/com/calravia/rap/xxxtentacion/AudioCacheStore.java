package com.calravia.rap.xxxtentacion;

/**
 * The audio cache: entries keyed by their source URI. A getter on an unknown URI gives "", NONE,
 * false or CacheItem.empty(); a setter on an unknown URI creates its entry.
 */
public interface AudioCacheStore {
	String getDirectory();
	CacheItem getItem(String k);
	void setListener(AudioCacheListener l);
	void setLastPosition(String k, int lastPosition);
	void setLastPositionAndStatus(String k, int lastPosition, DownloadStatus ds);
	void setStatus(String k, DownloadStatus ds);
	void setLocalPath(String k, String v);
	void setDownloaded(String k, boolean v);
	String getLocalPath(String k);
	DownloadStatus getStatus(String k);
	boolean isDownloaded(String k);
	boolean hasItem(String k);
	String getFileName(String k);
	String makeLocalPath(String k);
}
