/*
 * Carries only whether one item's download succeeded.
 */
package com.music.BPraakSongs;

/**
 * How one item's download ended.
 */
final class DownloadResult
{
	final boolean success;
	
	DownloadResult(boolean success) {
		this.success = success;
	}
}
