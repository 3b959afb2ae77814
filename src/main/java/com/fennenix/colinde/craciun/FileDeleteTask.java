package com.fennenix.colinde.craciun;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and tells the callback on the main thread whether all of
 * them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// With no paths the result is true.
		boolean deleted = true;
		for (String path : paths) {
			// &= rather than && so every path is still tried after a failure. A path that does not
			// exist also counts as a failure.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onDeleteResult(result);
	}
}
