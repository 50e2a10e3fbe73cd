/*
 * Keeps the cache's record for each source URI in insertion order, with a cap. Adding a key beyond
 * the cap evicts the oldest entry and deletes its downloaded file on a FileDeleteTask, reporting
 * the outcome to the delete listener. Setters create an item on first use and report state changes
 * to the status listener outside the lock. Getters return a fresh empty item for unknown URIs,
 * never null. The map also picks unique file paths under the shared Music folder and saves and
 * loads its entries as a JSON array in an app-private file.
 */
package com.music.BPraakSongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Source URI to CacheItem, holding at most a given number of items: one more drops the eldest
 * and deletes its downloaded file.
 */
public class AudioCacheMap
{
	interface DeleteListener
	{
		void onDeleted(String fromURI, String filePath, boolean success);
	}
	
	/**
	 * A cap of 0 evicts each new key as soon as it is put, so this map never holds an item.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	DeleteListener deleteListener;
	AudioCacheController.StatusListener statusListener;
	
	/**
	 * Insertion order means the eldest entry is the first key added; updating an existing key does
	 * not move it.
	 */
	private final LinkedHashMap<String, CacheItem> items;
	
	AudioCacheMap(final int size, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>() {
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
				// Runs after a new key is added. With a cap of 3, the fourth distinct URI evicts
				// the first one.
				if (size() <= size) {
					return false;
				}
				final String path = eldest.getValue().filePath;
				// Only a downloaded item with a recorded path has a file to delete, but the entry
				// is dropped either way.
				if (eldest.getValue().downloaded && path.length() > 0) {
					// The entry leaves the map at once, while the file is deleted later on the
					// task; the listener hears the result in onPostExecute.
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						
						@Override
						public void onDeleteResult(boolean deleted) {
							if (AudioCacheMap.this.deleteListener != null) {
								AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, deleted);
							}
						}
					}).execute(path);
				}
				return true;
			}
		};
	}
	
	/**
	 * Callers hold this map's lock. Adding a new item here is where an eviction can happen.
	 */
	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}
	
	private void tell(String uri, CacheItem.DownloadState state) {
		if (statusListener != null) {
			statusListener.onStatusChanged(uri, state);
		}
	}
	
	/**
	 * The listener is told after the lock is released, so it runs without this map's monitor held.
	 */
	final void setState(String uri, CacheItem.DownloadState state) {
		synchronized (this) {
			obtain(uri).downloadState = state;
		}
		tell(uri, state);
	}
	
	final synchronized void setDownloaded(String uri, boolean downloaded) {
		obtain(uri).downloaded = downloaded;
	}
	
	final synchronized void setFilePath(String uri, String filePath) {
		obtain(uri).filePath = filePath;
	}
	
	final synchronized void setProgress(String uri, int progress) {
		obtain(uri).progress = progress;
	}
	
	final void setProgressAndState(String uri, int progress, CacheItem.DownloadState state) {
		synchronized (this) {
			CacheItem item = obtain(uri);
			item.progress = progress;
			item.downloadState = state;
		}
		tell(uri, state);
	}
	
	final synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}
	
	final synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// A fresh empty item is returned each time, so changing it leaves the map untouched.
		return (item != null) ? item : CacheItem.empty();
	}
	
	final boolean isDownloaded(String uri) {
		return getItem(uri).downloaded;
	}
	
	final String getFilePath(String uri) {
		return getItem(uri).filePath;
	}
	
	final String getFileName(String uri) {
		return new File(getFilePath(uri)).getName();
	}
	
	/**
	 * A folder of the app's under the shared Music folder.
	 */
	final String getCacheDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"BPraakSongs").getAbsolutePath();
	}
	
	/**
	 * A new path in the cache directory named after the URI's last segment, numbered when that
	 * name is taken by a file or an item.
	 */
	final synchronized String createFilePath(String uri) {
		// Example: for a URI ending in song.mp3 with song.mp3 already on disk, the loop tries
		// song-1.mp3, then song-2.mp3, until a name is neither an existing file nor an item's
		// path.
		String name = Uri.parse(uri).getLastPathSegment();
		// A URI with no last segment, such as a bare host, falls back to the name audio.
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		// dot > 0 keeps a leading dot in the base, so a name like .mp3 stays whole with no
		// extension.
		int dot = name.lastIndexOf('.');
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";
		String directory = getCacheDirectory();
		File file = new File(directory, name);
		for (int i = 1; file.exists() || isTaken(file.getAbsolutePath()); i++) {
			file = new File(directory, base + "-" + i + extension);
		}
		return file.getAbsolutePath();
	}
	
	private boolean isTaken(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.filePath)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Puts every entry of other into this map, replacing one under the same key.
	 */
	final void merge(AudioCacheMap other) {
		// other is copied under its own lock and then added under this one, so the two locks are
		// never held at once. putAll can evict this map's oldest entries when it goes past the
		// cap.
		LinkedHashMap<String, CacheItem> entries;
		synchronized (other) {
			entries = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			items.putAll(entries);
		}
	}
	
	/**
	 * Writes every item to the app's private file of that name.
	 */
	final void save(Context context, String fileName) throws IOException {
		// The JSON is built under the lock, but the file is written after the lock is released.
		JSONArray json = new JSONArray();
		try {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					json.put(new JSONObject().put("uri", entry.getKey()).put("path", item.filePath)
							.put("downloaded", item.downloaded).put("state", item.downloadState.name())
							.put("progress", item.progress));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces any earlier content of the file.
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
	
	/**
	 * Reads the items of the app's private file of that name into this map; a missing file
	 * throws FileNotFoundException.
	 */
	final void load(Context context, String fileName) throws IOException {
		InputStream in = context.openFileInput(fileName);
		try {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) > 0) {
				content.write(buffer, 0, count);
			}
			JSONArray json = new JSONArray(content.toString("UTF-8"));
			synchronized (this) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject entry = json.getJSONObject(i);
					// Loading merges into what the map holds. A URI already present has its fields
					// overwritten, while new URIs enter in file order and can evict older ones.
					CacheItem item = obtain(entry.getString("uri"));
					item.filePath = entry.getString("path");
					item.downloaded = entry.getBoolean("downloaded");
					item.downloadState = CacheItem.DownloadState.valueOf(entry.getString("state"));
					item.progress = entry.getInt("progress");
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		} catch (IllegalArgumentException e) {
			// valueOf throws this for an unknown state name, which is reported as an IOException
			// just like bad JSON.
			throw new IOException(e);
		} finally {
			in.close();
		}
	}
}
