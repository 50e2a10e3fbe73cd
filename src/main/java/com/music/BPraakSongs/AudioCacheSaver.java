/*
 * Saves one registered cache map per intent on the worker thread while running in the foreground,
 * then broadcasts SAVED or ERROR with the file name. A name with no registered map and a failed
 * write both end in ERROR. Its startForeground helper is shared with AudioCacheUpdater, so both
 * services post the same notification.
 */
package com.music.BPraakSongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a registered cache map to the app's private file of its name.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * AudioCacheUpdater also uses this ID, through startForeground.
	 */
	private static final int NOTIFICATION_ID = 2;
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	/**
	 * A service started with startForegroundService calls this at once.
	 */
	static void startForeground(Service service) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
		service.startForeground(NOTIFICATION_ID, notification);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(this);
		String fileName = intent.getStringExtra("com.music.BPraakSongs.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		if (cache != null) {
			try {
				cache.save(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.music.BPraakSongs.AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.music.BPraakSongs.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		// Passing true removes the notification once this intent is done.
		stopForeground(true);
	}
}
