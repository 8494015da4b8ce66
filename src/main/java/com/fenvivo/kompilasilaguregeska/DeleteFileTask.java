package com.fenvivo.kompilasilaguregeska;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
