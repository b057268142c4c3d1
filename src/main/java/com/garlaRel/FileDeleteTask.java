/*
 * Deletes files on a background thread and reports one combined result on the main thread.
 */
package com.garlaRel;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread. The callback hears true only if every file went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultCallback {
		void onDeleteResult(boolean deleted);
	}

	private final DeleteResultCallback callback;

	public FileDeleteTask(DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= doesn't short-circuit, so every path is tried even after a failure; with no paths
			// the result is true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleteResult(deleted);
	}
}
