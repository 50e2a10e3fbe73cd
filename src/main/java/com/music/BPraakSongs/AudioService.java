/*
 * Holds one playlist in a static field for the whole process, under the class lock.
 * releasePlaylist clears it only when given that same instance, so releasing an older playlist
 * never drops a newer one.
 */
package com.music.BPraakSongs;

/**
 * Keeps the playlist that playing works from.
 */
final class AudioService
{
	private static Playlist playlist;
	
	/**
	 * Takes the playlist just loaded.
	 */
	static synchronized void keepPlaylist(Playlist loaded) {
		playlist = loaded;
	}
	
	/**
	 * Lets go of a playlist being replaced, when it is the one kept.
	 */
	static synchronized void releasePlaylist(Playlist replaced) {
		if (playlist == replaced) {
			playlist = null;
		}
	}
}
