package com.calravia.rap.xxxtentacion;

/**
 * Where a cache entry stands in its download.
 */
public enum DownloadStatus {
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR,
	READY
}
