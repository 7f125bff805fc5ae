package com.calravia.rap.xxxtentacion;

/**
 * Applies a DeleteFileTask's outcome to one entry: a file that is gone leaves the entry not
 * downloaded and READY and is told as DELETED; a file that stays is told as an ERROR naming it.
 */
public class DeleteFileCallback {
	private final AudioCacheService service;
	private final String from;
	private final String to;

	public DeleteFileCallback(AudioCacheService s, String from, String to) {
		super();
		this.service = s;
		this.from = from;
		this.to = to;
	}

	final void onDeleted(boolean deleted) {
		if(deleted) {
			this.service.setDownloaded(this.from, false);
			this.service.setStatus(this.from, DownloadStatus.READY);
			this.service.broadcastDeleted(this.from, this.to);
		} else {
			this.service.broadcastFileError(this.to);
		}
	}
}
