/*
 * Holds the activity and item for one download. onStatus keeps an error message in the activity's
 * downloadErrorMessage, and onDownloaded passes the result to showDownloadResult, which reads that
 * message on failure.
 */
package com.music.BPraakSongs;

/**
 * Routes one item's download result back to its activity.
 */
final class ItemDownloadListener implements Downloader.DownloadListener
{
	final Audio552511 audio;
	final AudioItem item;
	
	ItemDownloadListener(final Audio552511 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(final DownloadResult result) {
		Audio552511.showDownloadResult(this.audio, this.item, result);
	}
	
	@Override
	public final void onStatus(final String message, final int code) {
		// Only status codes -3 and -1 store the message; every other code is ignored.
		if (code == -3 || code == -1) {
			this.audio.downloadErrorMessage = message;
		}
	}
}
