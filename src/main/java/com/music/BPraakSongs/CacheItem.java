/*
 * A mutable record the cache map keeps per URI. A new item has an empty path, is not downloaded,
 * is READY and has progress 0.
 */
package com.music.BPraakSongs;

/**
 * One cached URI: where its file is, whether it is downloaded, and how far its download is.
 */
public class CacheItem
{
	public enum DownloadState
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}
	
	String filePath = "";
	boolean downloaded;
	DownloadState downloadState = DownloadState.READY;
	int progress;
	
	/**
	 * The item of a URI that the map doesn't hold.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
