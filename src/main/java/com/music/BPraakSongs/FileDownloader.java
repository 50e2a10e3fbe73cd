/*
 * Downloads one URL per intent on the worker thread, skipping the download when TO_PATH exists and
 * OVERWRITE is not set. It broadcasts DOWNLOADING, then PROGRESS after every chunk, then
 * DOWNLOADED or ERROR. Each broadcast copies the starting intent together with the extras added so
 * far. Only an HTTP 200 reply whose media type is not listed as unacceptable is written.
 */
package com.music.BPraakSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH, telling how it goes through local broadcasts that
 * carry the extras it was started with.
 */
public class FileDownloader extends IntentService
{
	private static final String broadcastChannel = "com.music.BPraakSongs.FileDownloader.broadcast.";
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	private void broadcast(String name, Intent intent) {
		Intent broadcast = new Intent(broadcastChannel + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		File target = new File(intent.getStringExtra("com.music.BPraakSongs.extra.TO_PATH"));
		// An existing target without OVERWRITE is reported as DOWNLOADED at once, with no PROGRESS
		// broadcasts.
		if (!intent.getBooleanExtra("com.music.BPraakSongs.extra.OVERWRITE", false) && target.exists()) {
			broadcast("DOWNLOADED", intent);
			return;
		}
		broadcast("DOWNLOADING", intent);
		// The bytes go to a part file first, so no partial file is ever left at TO_PATH.
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra("com.music.BPraakSongs.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.music.BPraakSongs.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.music.BPraakSongs.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any ';' is compared, trimmed and lowercased, so
			// text/html; charset=UTF-8 is checked as text/html.
			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + contentType);
			}
			// getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1
			// while PROGRESS_BYTES grows.
			long total = connection.getContentLength();
			long received = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					received += count;
					// The counters are written into the starting intent itself, so the later
					// DOWNLOADED or ERROR broadcast also carries the last progress.
					intent.putExtra("com.music.BPraakSongs.extra.PROGRESS_BYTES", received);
					intent.putExtra("com.music.BPraakSongs.extra.TOTAL_BYTES", total);
					broadcast("PROGRESS", intent);
				}
			} finally {
				out.close();
				in.close();
			}
			// An existing target is deleted before the rename; if either the delete or the rename
			// fails, the download ends in ERROR.
			if (target.exists() && !target.delete() || !part.renameTo(target)) {
				throw new IOException("Unable to write " + target.getPath());
			}
			broadcast("DOWNLOADED", intent);
		} catch (IOException e) {
			intent.putExtra("com.music.BPraakSongs.extra.ERROR_MESSAGE", e.getMessage());
			broadcast("ERROR", intent);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// This also runs after a successful rename, when the part file no longer exists.
			part.delete();
		}
	}
}
