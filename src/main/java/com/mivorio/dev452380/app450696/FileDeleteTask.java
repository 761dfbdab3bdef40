/*
 * An AsyncTask that takes paths through execute, combines each File.delete result with AND, and
 * hands the total to a FileDeleteCallback.
 */
package com.mivorio.dev452380.app450696;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread, then tells on the main thread whether all of them went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onComplete(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= does not short-circuit, so every path is tried even after one fails; an empty
			// list gives true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onComplete(deleted);
	}
}
