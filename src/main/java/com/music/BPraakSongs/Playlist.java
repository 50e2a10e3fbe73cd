/*
 * Holds a playlist's metadata and ordered songs, and has two builders. PlaylistLoader reads the
 * JSON file that its own save writes, and PlaylistExpander builds a playlist from four parallel
 * arrays. Both move through a volatile state that a cancel or a failure can end early, and they
 * hand out a result only when they finish.
 */
package com.music.BPraakSongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: what it is and its songs in order.
 */
public class Playlist
{
	String id;
	String name;
	String title;
	String description;
	String author;
	String artwork;
	/**
	 * The list reference is final but its contents are not; the loader constructor adds the
	 * loader's items into this object's own list.
	 */
	final List<AudioItem> items = new ArrayList<AudioItem>();
	
	private Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Builds the playlist that a loader read.
	 */
	Playlist(PlaylistLoader loader, Context context) {
		// loader.playlist must already be set, by a finished load or the one-argument constructor,
		// or this throws NullPointerException.
		this(loader.playlist.id, loader.playlist.name);
		title = loader.playlist.title;
		description = loader.playlist.description;
		author = loader.playlist.author;
		artwork = loader.playlist.artwork;
		items.addAll(loader.playlist.items);
	}
	
	/**
	 * Reads a playlist from, or writes it to, an app-private file.
	 */
	static class PlaylistLoader
	{
		enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }
		
		/**
		 * volatile so that CANCELLED, when set from another thread, is seen by the checks inside
		 * load.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		/**
		 * Milliseconds since the epoch. load reads it from the file and save sets it to the
		 * current time.
		 */
		long timestamp;
		private Playlist playlist;
		
		PlaylistLoader() {
		}
		
		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}
		
		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}
		
		/**
		 * A missing file throws FileNotFoundException; content that cannot be read ends FAILED.
		 */
		void load(Context context, String filename) throws IOException {
			// The file is opened before the cancel check, so a missing file throws even for a
			// cancelled loader.
			InputStream in = context.openFileInput(filename);
			try {
				if (isCancelled()) {
					return;
				}
				state = LoaderState.RUNNING;
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) > 0) {
					if (isCancelled()) {
						return;
					}
					content.write(buffer, 0, count);
				}
				JSONObject json = new JSONObject(content.toString("UTF-8"));
				Playlist read = new Playlist(json.getString("id"), json.getString("name"));
				// optString gives an empty string for a missing key. id, name, items, each song's
				// file and timestamp are required, and a missing one ends the load as FAILED.
				read.title = json.optString("title");
				read.description = json.optString("description");
				read.author = json.optString("author");
				read.artwork = json.optString("artwork");
				JSONArray songs = json.getJSONArray("items");
				for (int i = 0; i < songs.length(); i++) {
					JSONObject song = songs.getJSONObject(i);
					read.items.add(new AudioItem(song.getString("file"), song.optString("title"),
							song.optString("description"), song.optString("trackType")));
				}
				timestamp = json.getLong("timestamp");
				// playlist is set even if a cancel arrives at this point; state then stays
				// CANCELLED.
				playlist = read;
				if (!isCancelled()) {
					state = LoaderState.FINISHED;
				}
			} catch (JSONException e) {
				// A JSON error is not rethrown, so callers see it only as state FAILED; I/O errors
				// do propagate.
				state = LoaderState.FAILED;
			} finally {
				in.close();
			}
		}
		
		/**
		 * Writes the playlist with the current time.
		 */
		void save(Context context, String filename) throws IOException {
			// save needs playlist to be set, so a loader made with no arguments must load first.
			state = LoaderState.RUNNING;
			try {
				JSONArray songs = new JSONArray();
				for (AudioItem item : playlist.items) {
					songs.put(new JSONObject().put("file", item.file).put("title", item.title)
							.put("description", item.description).put("trackType", item.trackType));
				}
				// The timestamp is taken before writing, so the field matches the value written to
				// the file.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("title", playlist.title).put("description", playlist.description)
						.put("author", playlist.author).put("artwork", playlist.artwork)
						.put("timestamp", timestamp).put("items", songs);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoaderState.FINISHED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}
	}
	
	/**
	 * Builds a playlist from parallel arrays, one song an index.
	 */
	static class PlaylistExpander
	{
		enum ExpanderState { PENDING, RUNNING, EXPANDED, FAILED, CANCELLED }
		
		volatile ExpanderState state = ExpanderState.PENDING;
		String title;
		String description;
		String author;
		String artwork;
		private final String id;
		private final String name;
		private Playlist playlist;
		
		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}
		
		/**
		 * All four arrays must have the same length. For example, 3 files with 2 titles ends
		 * FAILED with no playlist, while four empty arrays end EXPANDED with no songs.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (isCancelled()) {
				return this;
			}
			state = ExpanderState.RUNNING;
			if (titles.length != files.length || descriptions.length != files.length
					|| trackTypes.length != files.length) {
				state = ExpanderState.FAILED;
				return this;
			}
			Playlist expanded = new Playlist(id, name);
			expanded.title = title;
			expanded.description = description;
			expanded.author = author;
			expanded.artwork = artwork;
			for (int i = 0; i < files.length; i++) {
				// A cancel between songs stops the build, and the partial playlist is discarded
				// because playlist is never set.
				if (isCancelled()) {
					return this;
				}
				expanded.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			playlist = expanded;
			if (!isCancelled()) {
				state = ExpanderState.EXPANDED;
			}
			return this;
		}
		
		/**
		 * The playlist built; null when cancelled or failed.
		 */
		Playlist getPlaylist() {
			// The playlist is returned only in state EXPANDED, so a cancel after a finished expand
			// also hides it.
			return (state == ExpanderState.EXPANDED) ? playlist : null;
		}
		
		void cancel() {
			state = ExpanderState.CANCELLED;
		}
		
		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}
}
