/*
 * Single-method listener for the result of reading a file's tags.
 */
package com.music.BPraakSongs;

/**
 * Answered on the main thread with the track info read, or null when the file has no tags.
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}
