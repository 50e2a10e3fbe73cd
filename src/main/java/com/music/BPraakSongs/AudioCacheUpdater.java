/*
 * Marks one key as downloaded with its path in a named cache file, then saves the file. It uses
 * the registered map when there is one and otherwise loads the file into a fresh map. It
 * broadcasts SAVED or ERROR with the starting intent's extras. Intents with any other action only
 * enter and leave the foreground.
 */
package com.music.BPraakSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.startForeground(this);
		if ("com.music.BPraakSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			String fileName = intent.getStringExtra("com.music.BPraakSongs.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.music.BPraakSongs.extra.KEY");
			String result = "ERROR";
			try {
				AudioCacheMap cache = AudioCacheService.getCache(fileName);
				if (cache == null) {
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					try {
						// A missing file is accepted here: the map starts empty and save then
						// creates the file.
						cache.load(this, fileName);
					} catch (FileNotFoundException e) {
					}
				}
				cache.setFilePath(key, intent.getStringExtra("com.music.BPraakSongs.extra.PATH"));
				cache.setDownloaded(key, true);
				// For a registered map, setState also reaches its status listener.
				cache.setState(key, CacheItem.DownloadState.DOWNLOADED);
				// Saving writes every item of the map, not only this key.
				cache.save(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
			Intent broadcast = new Intent("com.music.BPraakSongs.AudioCacheUpdater.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		}
		stopForeground(true);
	}
}
