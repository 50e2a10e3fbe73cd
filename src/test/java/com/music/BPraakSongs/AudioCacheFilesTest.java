/*
 * Tests how AudioCacheService keeps its item map in named cache files. It covers saving and
 * loading through start intents, merging an older file through AudioCacheLoader, recording a
 * download into the file that was current when it began, and reporting a missing file. Each test
 * listens for the service's local broadcasts and reads the last one of an action for its extras.
 * Host.run or Host.handle runs the started workers synchronously, so the broadcasts and maps can
 * be checked right after.
 */
package com.music.BPraakSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest
{
	private static final String BROADCAST = "com.music.BPraakSongs.AudioCache.broadcast.";
	private static final String FILENAME = "com.music.BPraakSongs.extra.FILENAME";
	
	private List<Intent> broadcasts;
	
	@Before
	public void setUp() throws Exception {
		Host.reset();
		broadcasts = Host.listen(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR", BROADCAST + "DOWNLOADED");
	}
	
	private static AudioCacheService service() {
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}
	
	private Intent last(String name) {
		return Host.last(broadcasts, BROADCAST + name);
	}
	
	@Test
	public void savesAndLoadsTheMap() throws Exception {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService first = controller.get();
		first.switchToCache("cache", true);
		Host.run();
		// Progress 7 and DOWNLOADED are saved here and must reappear on the second service.
		first.setProgressAndState("song", 7, CacheItem.DownloadState.DOWNLOADED);
		first.setDownloaded("song", true);
		first.onStartCommand(new Intent("com.music.BPraakSongs.AudioCache.action.SAVE_CACHE"), 0, 1);
		Host.run();
		assertEquals("cache", last("SAVED").getStringExtra(FILENAME));
		
		controller.destroy();
		// Puts null in the registry under "cache", so the next service gets its items from the
		// saved file, as the LOADED broadcast shows.
		AudioCacheService.registerCache("cache", null);
		AudioCacheService second = service();
		second.switchToCache("cache", true);
		// An item set before the load finishes must survive it: the loaded items are merged in
		// rather than replacing the map.
		second.setState("meanwhile", CacheItem.DownloadState.QUEUED);
		Host.run();
		assertEquals("cache", last("LOADED").getStringExtra(FILENAME));
		CacheItem item = second.getItem("song");
		assertTrue(item.downloaded);
		assertEquals(7, item.progress);
		assertEquals(CacheItem.DownloadState.DOWNLOADED, item.downloadState);
		assertTrue(second.hasItem("meanwhile"));
		
		// A load asked for by name, before any cache file is in use, switches to that file.
		AudioCacheService.registerCache("cache", null);
		AudioCacheService third = service();
		third.onStartCommand(new Intent("com.music.BPraakSongs.AudioCache.action.LOAD_CACHE").putExtra(FILENAME, "cache"), 0, 1);
		Host.run();
		assertEquals("cache", third.currentFileName);
		assertTrue(third.isDownloaded("song"));
	}
	
	@Test
	public void mergesAnOlderCacheFileAndDeletesIt() throws Exception {
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setFilePath("old song", "/music/old.mp3");
		old.setDownloaded("old song", true);
		old.save(Host.app(), "old");
		AudioCacheService service = service();
		service.switchToCache("current", false);
		service.setState("new song", CacheItem.DownloadState.READY);
		
		// Host.handle runs AudioCacheLoader at once. MERGE_AND_DELETE adds the old file's items to
		// the current map and removes the file.
		Host.handle(new Intent(Host.app(), AudioCacheLoader.class).putExtra(FILENAME, "old")
				.putExtra("com.music.BPraakSongs.extra.MERGE_AND_DELETE", true));
		assertEquals("old", last("LOADED").getStringExtra(FILENAME));
		assertTrue(service.isDownloaded("old song"));
		assertEquals("/music/old.mp3", service.getFilePath("old song"));
		assertTrue(service.hasItem("new song"));
		// The merged item lands in the map registered as "current", not only in the service's view
		// of it.
		assertTrue(AudioCacheService.getCache("current").hasItem("old song"));
		assertFalse(Host.app().getFileStreamPath("old").exists());
		// Once its file is deleted, the old name is reported as not found.
		assertTrue(AudioCacheService.wasNotFound(Host.app(), "old"));
	}
	
	@Test
	public void recordsADownloadInTheCacheFileItWasAskedFor() throws Exception {
		HttpServer server = Host.serve(new byte[] { 1, 2, 3 });
		AudioCacheService service = service();
		service.switchToCache("asked", true);
		String uri = Host.url(server, "/song.wav");
		service.startDownload(uri);
		// Switching caches while the download is only queued checks that completion is written to
		// "asked", not "later".
		service.switchToCache("later", false);
		Host.run();
		server.stop(0);
		
		assertEquals(uri, last("DOWNLOADED").getStringExtra("com.music.BPraakSongs.extra.FROM_URI"));
		AudioCacheMap asked = new AudioCacheMap(10, null);
		asked.load(Host.app(), "asked");
		assertTrue(asked.isDownloaded(uri));
		assertEquals(CacheItem.DownloadState.DOWNLOADED, asked.getItem(uri).downloadState);
		// The stored file name is the URI's last path segment.
		assertEquals("song.wav", asked.getFileName(uri));
	}
	
	@Test
	public void reportsAMissingCacheFile() throws Exception {
		service().switchToCache("missing", true);
		Host.run();
		assertEquals("", last("ERROR").getStringExtra("com.music.BPraakSongs.extra.FILE"));
	}
}
