/*
 * Tests Audio552511_PlaylistManager through its intents. It covers expanding from resource arrays
 * and then saving, saving the current playlist, and cancelling a load and an expand. It also
 * covers the failures: a missing file, an expand with no current playlist, a null file name and a
 * stale file. Statuses are checked both in broadcast extras and through readStatus. Host.handle
 * runs each intent to completion, so the assertions see the broadcasts and status at once.
 */
package com.music.BPraakSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String PREFIX = "com.music.BPraakSongs.Audio552511.PlaylistManager.";
	private static final String EXTRA = "com.music.BPraakSongs.PlaylistManager.extra.";
	
	private List<Intent> broadcasts;
	
	@Before
	public void setUp() throws Exception {
		Host.reset();
		broadcasts = Host.listen(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_LOADED",
				PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
	}
	
	/**
	 * One array serves as files, titles, descriptions and types, so each item's title equals its
	 * file.
	 */
	private static Playlist playlist(String[] files) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id-1", "name-1");
		expander.title = "Title";
		expander.artwork = "artwork";
		return expander.expand(files, files, files, files).getPlaylist();
	}
	
	private Intent last(String name) {
		return Host.last(broadcasts, PREFIX + "broadcast." + name);
	}
	
	private PlaylistStatus status() {
		return Audio552511_PlaylistManager.readStatus(Host.app());
	}
	
	private static Intent action(String name, String filename) {
		return new Intent(PREFIX + "action." + name, null, Host.app(), Audio552511_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", filename);
	}
	
	@Test
	public void expandsFromTheArraysAndSavesForALaterLoad() throws Exception {
		// Expanding works on the current playlist: its id, id-1, is what the broadcast carries.
		// Without a current playlist the expand ends in ERROR_EXPANDING.
		Audio552511_PlaylistManager.setCurrentPlaylist(playlist(new String[0]));
		Host.handle(Audio552511_PlaylistManager.createExpandIntent(Host.app(), R.array.song_files, R.array.song_titles,
				R.array.song_descriptions, R.array.song_track_types, "list"));
		// EXPANDED comes first and PLAYLIST_SAVED follows, since the expand also saves to "list"
		// and leaves the status SAVED.
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals("id-1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		last("PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = Audio552511_PlaylistManager.getCurrentPlaylist();
		String[] titles = Host.app().getResources().getStringArray(R.array.song_titles);
		assertEquals(titles.length, expanded.items.size());
		assertEquals(titles[2], expanded.items.get(2).title);
		assertEquals("A falling tone", expanded.items.get(2).description);
		
		// Clearing the static playlist makes the load read "list" from storage, and a just-saved
		// file loads as FRESH.
		Audio552511_PlaylistManager.setCurrentPlaylist(null);
		Host.handle(Audio552511_PlaylistManager.createLoadIntent(Host.app(), "list"));
		last("PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = Audio552511_PlaylistManager.getCurrentPlaylist();
		assertEquals("Title", loaded.title);
		assertEquals("artwork", loaded.artwork);
		assertEquals(expanded.items.get(1).file, loaded.items.get(1).file);
		assertEquals(expanded.items.get(1).trackType, loaded.items.get(1).trackType);
	}
	
	@Test
	public void savesTheCurrentPlaylist() throws Exception {
		Audio552511_PlaylistManager.setCurrentPlaylist(playlist(new String[] { "a", "b" }));
		Host.handle(action("SAVE", "saved"));
		assertEquals("saved", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		// Once the save is done, neither the saving nor the expanding flag is left set.
		assertFalse(Audio552511_PlaylistManager.isSavingOrExpanding(Host.app()));
		
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(Host.app(), "saved");
		Playlist read = new Playlist(loader, Host.app());
		assertEquals("name-1", read.name);
		// The titles equal the files here, so the second item read back is titled "b".
		assertEquals("b", read.items.get(1).title);
		// The loader's timestamp is set at save time in milliseconds, so it lies within a minute
		// of now.
		assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
	}
	
	@Test
	public void cancelEndsALoadAndAnExpand() throws Exception {
		Audio552511_PlaylistManager.setCurrentPlaylist(playlist(new String[] { "a" }));
		Host.handle(action("SAVE", "saved"));
		Audio552511_PlaylistManager manager = Robolectric.buildService(Audio552511_PlaylistManager.class).create().get();
		// CANCEL goes through onStartCommand, so it is recorded before the load is handled, and
		// the load ends as CANCELLED_LOADING. The same manager instance then cancels the expand as
		// well.
		manager.onStartCommand(action("CANCEL", null), 0, 1);
		manager.onHandleIntent(Audio552511_PlaylistManager.createLoadIntent(Host.app(), "saved"));
		Host.idle();
		assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		
		broadcasts.clear();
		manager.onHandleIntent(Audio552511_PlaylistManager.createExpandIntent(Host.app(), R.array.song_files, R.array.song_titles,
				R.array.song_descriptions, R.array.song_track_types, "list"));
		Host.idle();
		// Exactly one broadcast: a cancelled expand sends only its ERROR, with neither EXPANDED
		// nor SAVED.
		assertEquals(1, broadcasts.size());
		assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}
	
	@Test
	public void reportsWhatCannotBeDone() throws Exception {
		// A missing file is reported as PLAYLIST_NOT_LOADED with NOT_FOUND, and it leaves no
		// current playlist.
		Host.handle(Audio552511_PlaylistManager.createLoadIntent(Host.app(), "missing"));
		assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertNull(Audio552511_PlaylistManager.getCurrentPlaylist());
		
		// No current playlist is set at this point, so the expand fails, and the failure clears
		// the loading and expanding state.
		Host.handle(Audio552511_PlaylistManager.createExpandIntent(Host.app(), R.array.song_files, R.array.song_titles,
				R.array.song_descriptions, R.array.song_track_types, "list"));
		assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertFalse(Audio552511_PlaylistManager.isLoadingOrExpanding(Host.app()));
		
		Audio552511_PlaylistManager.setCurrentPlaylist(playlist(new String[] { "a" }));
		// A null file name makes the save fail with ERROR_SAVING.
		Host.handle(action("SAVE", null));
		assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		
		Host.handle(action("SAVE", "old"));
		// The 20 ms sleep makes the file's age at least 20, above the MAX_AGE_MILLISECS of 10, so
		// the load reports STALE.
		Thread.sleep(20);
		Host.handle(action("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}
}
