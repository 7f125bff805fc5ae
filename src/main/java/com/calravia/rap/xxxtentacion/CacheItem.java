package com.calravia.rap.xxxtentacion;

/**
 * One cache entry: where its file is kept, how its download stands, and where playback stopped.
 */
public class CacheItem {
	public String localPath = "";
	public DownloadStatus status = DownloadStatus.NONE;
	public boolean downloaded;
	public int lastPosition;

	/**
	 * The entry given for a URI that is not in the cache.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
