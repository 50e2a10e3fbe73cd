/*
 * Handles one load intent at a time on its worker thread. It reads the named cache file into a
 * fresh map sized by AudioCacheService, registers that map, then broadcasts LOADED, FILE_NOT_FOUND
 * or ERROR with the starting intent's extras copied on.
 */
package com.music.BPraakSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.music.BPraakSongs.extra.FILENAME");
		// The map has no delete listener, so files deleted when entries are evicted are reported
		// to no one.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		String result = "LOADED";
		try {
			// Registration happens only after a whole load succeeds, so a failed load never
			// registers a partly filled map.
			cache.load(this, fileName);
			AudioCacheService.registerCache(fileName, cache);
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// FILENAME and MERGE_AND_DELETE go back as the loader was started with them.
		Intent broadcast = new Intent("com.music.BPraakSongs.AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
