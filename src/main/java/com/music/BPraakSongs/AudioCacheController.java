/*
 * Declares the listener through which a cache map reports an item's new download state.
 */
package com.music.BPraakSongs;

/**
 * What the audio cache tells of its items.
 */
public interface AudioCacheController
{
	interface StatusListener
	{
		void onStatusChanged(String fileName, CacheItem.DownloadState downloadState);
	}
}
