/*
 * Deletes the file at the first path on a background thread and passes File.delete's result to the
 * callback in onPostExecute. false means nothing was deleted, including when the file was already
 * gone.
 */
package com.music.BPraakSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and answers on it.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onDeleteResult(boolean deleted);
	}
	
	private final DeleteCallback callback;
	
	FileDeleteTask(DeleteCallback callback) {
		super();
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleteResult(deleted);
	}
}
