/*
 * Registers a one-shot local receiver for the cache's DOWNLOADED, ALREADY_IN_CACHE and ERROR
 * broadcasts, then asks the service to start the item's download. On every failure the listener
 * gets onStatus before onDownloaded, so the message is stored before the result is shown.
 */
package com.music.BPraakSongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks the audio cache to download one item and answers its listener from the cache's
 * broadcasts.
 */
final class Downloader
{
	interface DownloadListener
	{
		void onDownloaded(DownloadResult result);
		
		void onStatus(String message, int code);
	}
	
	private final Context context;
	private final AudioCacheService service;
	
	Downloader(Context context, AudioCacheService service) {
		this.context = context;
		this.service = service;
	}
	
	void download(final AudioItem item, final DownloadListener listener) {
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Any ERROR ends this wait, whichever URI it is about. The other actions count
				// only when FROM_URI equals this item's file.
				if ("com.music.BPraakSongs.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
					broadcastManager.unregisterReceiver(this);
					listener.onStatus(intent.getStringExtra("com.music.BPraakSongs.extra.FILE"), -1);
					listener.onDownloaded(new DownloadResult(false));
				} else if (item.file.equals(intent.getStringExtra("com.music.BPraakSongs.extra.FROM_URI"))) {
					broadcastManager.unregisterReceiver(this);
					listener.onDownloaded(new DownloadResult(true));
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.music.BPraakSongs.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.music.BPraakSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.music.BPraakSongs.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(receiver, filter);
		// The receiver is registered before the request so an immediate broadcast is not missed.
		// It is removed again when the request cannot start.
		if (service == null || !service.startDownload(item.file)) {
			broadcastManager.unregisterReceiver(receiver);
			listener.onStatus(context.getString(R.string.unable_to_start_download), -3);
			listener.onDownloaded(new DownloadResult(false));
		}
	}
}
