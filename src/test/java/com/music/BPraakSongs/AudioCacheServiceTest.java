/*
 * Tests AudioCacheService downloads from a loopback server. A download goes from QUEUED to
 * DOWNLOADED, is answered from the cache on a repeat, and gets a numbered name when two names
 * clash. It also covers deletion online and offline, failed downloads that leave no file, and
 * eviction of the eldest item past the default size. setUp builds a fresh service and listens for
 * its broadcasts. download starts one download, checks that it is queued and runs the started
 * worker.
 */
package com.music.BPraakSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String BROADCAST = "com.music.BPraakSongs.AudioCache.broadcast.";
	
	/**
	 * The bytes need not be real audio: the server labels any .wav path audio/wav, and the cached
	 * file is compared byte for byte.
	 */
	private final byte[] song = "RIFF-not-really-a-song".getBytes();
	private HttpServer server;
	private AudioCacheService service;
	private List<Intent> broadcasts;
	
	@Before
	public void setUp() throws Exception {
		Host.reset();
		server = Host.serve(song);
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		broadcasts = Host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
				BROADCAST + "DELETED");
	}
	
	@After
	public void tearDown() {
		server.stop(0);
	}
	
	private Intent last(String name) {
		return Host.last(broadcasts, BROADCAST + name);
	}
	
	private String download(String path) throws Exception {
		String uri = Host.url(server, path);
		assertTrue(service.startDownload(uri));
		assertEquals(CacheItem.DownloadState.QUEUED, service.getItem(uri).downloadState);
		Host.run();
		return uri;
	}
	
	@Test
	public void downloadsIntoTheCacheOnce() throws Exception {
		String uri = download("/songs/song.wav");
		assertEquals(uri, last("DOWNLOADED").getStringExtra("com.music.BPraakSongs.extra.FROM_URI"));
		assertTrue(service.isDownloaded(uri));
		assertEquals(CacheItem.DownloadState.DOWNLOADED, service.getItem(uri).downloadState);
		assertEquals("song.wav", service.getFileName(uri));
		assertEquals(new File(service.getCacheDirectory(), "song.wav").getPath(), service.getFilePath(uri));
		assertArrayEquals(song, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
		// The service leaves the foreground once the download is done.
		assertTrue(shadowOf(service).isForegroundStopped());
		
		// A repeat start for a downloaded URI still returns true, but answers ALREADY_IN_CACHE
		// with the existing path.
		assertTrue(service.startDownload(uri));
		Host.run();
		assertEquals(service.getFilePath(uri), last("ALREADY_IN_CACHE").getStringExtra("com.music.BPraakSongs.extra.TO_PATH"));
		
		// Another song of the same name gets a path of its own.
		String other = download("/other/song.wav");
		// song.wav is already taken, so the second file gets -1 before its extension.
		assertEquals("song-1.wav", service.getFileName(other));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
	
	@Test
	public void deletesADownloadedFile() throws Exception {
		String uri = download("/song.wav");
		File file = new File(service.getFilePath(uri));
		service.onStartCommand(new Intent("com.music.BPraakSongs.AudioCache.action.DELETE")
				.putExtra("com.music.BPraakSongs.extra.FROM_URI", uri), 0, 1);
		// Only the main looper is idled, since the delete completes without running any started
		// service.
		Host.idle();
		assertEquals(file.getPath(), last("DELETED").getStringExtra("com.music.BPraakSongs.extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(uri));
	}
	
	/**
	 * The device offline.
	 */
	@Implements(NetworkUtils.class)
	public static class Offline
	{
		/**
		 * Stands in for the static network check, so any code that asks for a network sees none.
		 */
		@Implementation
		protected static boolean isAvailable() {
			return false;
		}
	}
	
	/**
	 * instrumentedPackages names NetworkUtils so that Robolectric instruments that class and the
	 * Offline shadow can take over its static method.
	 */
	@Test
	@Config(shadows = Offline.class, instrumentedPackages = "com.music.BPraakSongs.NetworkUtils")
	public void deletesAFileOffline() throws Exception {
		File file = new File(service.getCacheDirectory(), "song.wav");
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		// The item is planted straight into cacheMap with a path to a file created here, so no
		// download is needed.
		service.cacheMap.setFilePath("song", file.getPath());
		service.setDownloaded("song", true);
		assertTrue(service.delete("song"));
		Host.idle();
		assertFalse(file.exists());
		assertFalse(service.isDownloaded("song"));
	}
	
	@Test
	public void reportsAFailedDownloadAndKeepsNoFile() throws Exception {
		String[] paths = { "/missing.mp3", "/page.html" };
		// The 404 reports its status. The .html path answers 200 but as text/html, and the error
		// names that content type.
		String[] messages = { "HTTP 404", "text/html" };
		for (int i = 0; i < paths.length; i++) {
			String uri = Host.url(server, paths[i]);
			service.onStartCommand(new Intent("com.music.BPraakSongs.AudioCache.action.DOWNLOAD")
					.putExtra("com.music.BPraakSongs.extra.FROM_URI", uri), 0, 1);
			Host.run();
			assertTrue(last("ERROR").getStringExtra("com.music.BPraakSongs.extra.FILE").contains(messages[i]));
			assertEquals(CacheItem.DownloadState.ERROR, service.getItem(uri).downloadState);
			assertFalse(new File(service.getFilePath(uri)).exists());
			// Neither the target file nor its .part file remains after a failure.
			assertFalse(new File(service.getFilePath(uri) + ".part").exists());
		}
	}
	
	@Test
	public void dropsTheEldestItemPastTheSizeBound() throws Exception {
		String uri = download("/song.wav");
		File file = new File(service.getFilePath(uri));
		// Adding getDefaultCacheSize items after the download leaves the map one past its bound.
		// The download, being eldest, is dropped, its file is deleted and DELETED is broadcast,
		// while item0 stays.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
			service.setState("item" + i, CacheItem.DownloadState.READY);
		}
		Host.idle();
		assertFalse(service.hasItem(uri));
		assertTrue(service.hasItem("item0"));
		assertFalse(file.exists());
		assertEquals(uri, last("DELETED").getStringExtra("com.music.BPraakSongs.extra.FROM_URI"));
	}
}
