package com.calravia.rap.xxxtentacion;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and hands the outcome to its callback on the main
 * thread: true when none of the files is left.
 */
public class DeleteFileTask 
	extends AsyncTask<String, Void, Boolean>
{
	private final DeleteFileCallback callback;

	public DeleteFileTask(DeleteFileCallback c) {
		super();
		this.callback = c;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for(String path : paths) {
			File f = new File(path);
			if(!f.delete() && f.exists()) {
				deleted = false;
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		this.callback.onDeleted(deleted);
	}
}
