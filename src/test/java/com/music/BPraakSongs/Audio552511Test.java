/*
 * Runs the Audio552511 screen against a loopback HTTP server and a bound AudioCacheService. It
 * checks the song list on a first and a later start, a download on tap, and the info dialog on a
 * long press. setUp resets statics, serves three bytes for .wav paths and binds the service before
 * any activity starts. start sets the activity up and then runs the services it launched.
 * startOnServedSongs saves a playlist that points at the server before starting, so that the
 * screen loads that file.
 */
package com.music.BPraakSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio552511Test
{
	private HttpServer server;
	private AudioCacheService service;
	
	@Before
	public void setUp() throws Exception {
		Host.reset();
		server = Host.serve(new byte[] { 1, 2, 3 });
		service = Host.bindCacheService();
	}
	
	@After
	public void tearDown() {
		server.stop(0);
	}
	
	private static ActivityController<Audio552511> start() throws Exception {
		ActivityController<Audio552511> controller = Robolectric.buildActivity(Audio552511.class).setup();
		Host.run();
		return controller;
	}
	
	private static ListView songs(Audio552511 activity) {
		return (ListView) activity.findViewById(R.id.songs);
	}
	
	/**
	 * Starts the screen on a saved playlist of a song served, and one that answers 404.
	 */
	private Audio552511 startOnServedSongs() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("served", "served");
		expander.artwork = "artwork";
		// The .wav path is answered with audio by Host's server; the .mp3 path gets a 404.
		String[] files = { Host.url(server, "/song.wav"), Host.url(server, "/missing.mp3") };
		new Playlist.PlaylistLoader(expander.expand(files, new String[] { "Song", "Missing" },
				new String[] { "About the song", "" }, new String[] { "audio/wav", "audio/mpeg" }).getPlaylist())
				.save(Host.app(), Audio552511.PLAYLIST_FILENAME);
		return start().get();
	}
	
	private static void press(Audio552511 activity, int position) throws Exception {
		ListView songs = songs(activity);
		// Calls the long-click listener directly with a null view. Host.run then delivers the tag
		// read that the press starts.
		songs.getOnItemLongClickListener().onItemLongClick(songs, null, position, position);
		Host.run();
	}
	
	@Test
	public void listsTheSongsOnFirstStartAndFromTheSavedFileAfter() throws Exception {
		String[] titles = Host.app().getResources().getStringArray(R.array.song_titles);
		for (int start = 0; start < 2; start++) {
			// The current playlist is static, so it is cleared on each round to force a load from
			// a file or from the arrays.
			Audio552511_PlaylistManager.setCurrentPlaylist(null);
			ActivityController<Audio552511> controller = start();
			ListAdapter adapter = songs(controller.get()).getAdapter();
			assertEquals(titles.length, adapter.getCount());
			for (int i = 0; i < titles.length; i++) {
				assertEquals(titles[i], adapter.getItem(i));
			}
			// The first start finds no saved file, so it expands the arrays and saves them
			// (SAVED). The second start reads that file back (FRESH).
			assertEquals(start == 0 ? PlaylistStatus.SAVED : PlaylistStatus.FRESH,
					Audio552511_PlaylistManager.readStatus(controller.get()));
			controller.destroy();
		}
	}
	
	@Test
	public void downloadsATappedSong() throws Exception {
		Audio552511 activity = startOnServedSongs();
		shadowOf(songs(activity)).performItemClick(0);
		Host.run();
		assertEquals("Downloaded Song", ShadowToast.getTextOfLatestToast());
		assertTrue(service.isDownloaded(Host.url(server, "/song.wav")));
		
		shadowOf(songs(activity)).performItemClick(1);
		Host.run();
		// The 404 for /missing.mp3 reaches the user as a toast that begins with the status.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HTTP 404"));
	}
	
	@Test
	public void showsTheTrackInfoOfADownloadedSong() throws Exception {
		Audio552511 activity = startOnServedSongs();
		shadowOf(songs(activity)).performItemClick(0);
		Host.run();
		String path = service.getFilePath(Host.url(server, "/song.wav"));
		// Metadata can only be keyed once the download has given the cached path. Keys left unset
		// show as empty in the message.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tones");
		press(activity, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Song", shadowOf(dialog).getTitle());
		assertEquals("Artist: An artist\nAlbum: \nGenre: Tones\nComment: \n\nAbout the song", shadowOf(dialog).getMessage());
		assertTrue(activity.trackInfoLoaded);
	}
	
	@Test
	public void showsWhatIsKnownWhenTheTagsCannotBeRead() throws Exception {
		Audio552511 activity = startOnServedSongs();
		// Before any download there is no file to read, so the dialog shows only the playlist's
		// description.
		press(activity, 0);
		assertEquals("Artist: \nAlbum: \nGenre: \nComment: \n\nAbout the song",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		
		shadowOf(songs(activity)).performItemClick(0);
		Host.run();
		// Registering an exception for the cached file's data source makes the retriever throw,
		// which ends in the failure toast.
		ShadowMediaMetadataRetriever.addException(
				DataSource.toDataSource(service.getFilePath(Host.url(server, "/song.wav"))), new IllegalArgumentException());
		press(activity, 0);
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
