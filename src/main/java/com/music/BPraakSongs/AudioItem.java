/*
 * Holds one song's source file, title, description and track type, fixed at construction. The file
 * string is also the key that downloads and cache lookups use.
 */
package com.music.BPraakSongs;

/**
 * One song of a playlist.
 */
final class AudioItem
{
	final String file;
	final String title;
	final String description;
	final String trackType;
	
	AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
