/*
 * Drives the main screen. It binds the audio cache service and asks the playlist manager service
 * to load the saved playlist. Local broadcasts then either show the loaded playlist or start
 * building one from string and array resources. A tap on a row starts a download through
 * Downloader, whose listener later shows the outcome as a toast. A long press reads artist, album
 * and genre from a downloaded file on a background task, behind progress dialog 3, and shows them
 * in dialog 2. The static helpers let ItemDownloadListener and ItemTrackInfoCallback write back
 * into the activity's fields and clear the single track-info request in flight.
 */
package com.music.BPraakSongs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The main screen: lists the playlist's songs under its artwork, downloads a song when it is
 * tapped and shows its track info when it is pressed long.
 */
public class Audio552511 extends Activity
{
	static final String PLAYLIST_FILENAME = "playlist.json";
	static final String AUDIO_CACHE_FILENAME = "audiocache.json";
	
	/**
	 * Set by ItemDownloadListener.onStatus just before onDownloaded, so the failure toast in
	 * showDownloadResult shows the latest message.
	 */
	String downloadErrorMessage;
	/**
	 * Filled by ItemTrackInfoCallback. infoTitle becomes the title of dialog 2, and the other info
	 * fields go into its message through updateTrackInfoText.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	/**
	 * Cleared when a track-info request starts and set just before dialog 2 is shown.
	 */
	boolean trackInfoLoaded;
	
	private String infoText;
	private Playlist playlist;
	private AudioCacheService cacheService;
	/**
	 * Non-null while a metadata read is running; showTrackInfo ignores long presses until
	 * forgetTrackInfoRequest clears it.
	 */
	private AsyncTask<String, Void, TrackInfo> trackInfoTask;
	/**
	 * Kept so releaseTrackInfoReader can free the reader from whichever path the task ends on.
	 */
	private MediaMetadataRetriever retriever;
	private AspectRatioImageView artwork;
	private ListView songs;
	
	/**
	 * cacheService stays null until this connects. Before then, a tap cannot start a download and
	 * a long press takes the undownloaded path.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			// Points the service at the cache file named by AUDIO_CACHE_FILENAME.
			cacheService.switchToCache(AUDIO_CACHE_FILENAME, true);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};
	
	/**
	 * NOT_LOADED means no saved playlist could be read, so one is built from resources. LOADED and
	 * EXPANDED both show the manager's current playlist.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audio552511_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandPlaylist();
			} else {
				showPlaylist(Audio552511_PlaylistManager.getCurrentPlaylist());
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		artwork = (AspectRatioImageView) findViewById(R.id.artwork);
		songs = (ListView) findViewById(R.id.songs);
		songs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes playlist.items directly, which works because showPlaylist
				// builds the adapter rows in the same order.
				AudioItem item = playlist.items.get(position);
				// A new Downloader is made for each tap. cacheService may still be null here,
				// which Downloader reports as unable to start.
				new Downloader(Audio552511.this, cacheService).download(item, new ItemDownloadListener(Audio552511.this, item));
			}
		});
		songs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so no item click follows it.
				showTrackInfo(playlist.items.get(position));
				return true;
			}
		});
		
		// The receiver is registered before the load service is started below, so the first
		// playlist broadcast is not missed.
		IntentFilter filter = new IntentFilter(Audio552511_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio552511_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio552511_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		
		// The downloads go to the shared Music folder, which needs this permission on Android 6 to 9.
		if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
		}
		// The binding is undone in onDestroy; the service is created if it isn't running.
		bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
		startService(Audio552511_PlaylistManager.createLoadIntent(getApplicationContext(), PLAYLIST_FILENAME));
	}
	
	@Override
	protected void onDestroy() {
		// Undoes the registration and binding made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(connection);
		super.onDestroy();
	}
	
	/**
	 * On first run the playlist is made from the string resources, then expanded from the song
	 * arrays and saved.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(getString(R.string.playlist_id),
				getString(R.string.playlist_name));
		expander.title = getString(R.string.playlist_title);
		expander.description = getString(R.string.playlist_description);
		expander.author = getString(R.string.playlist_author);
		expander.artwork = getString(R.string.playlist_artwork);
		// Empty arrays give a song-less playlist with the resource title and artwork. The expand
		// service then builds the full one from the song arrays and saves it to PLAYLIST_FILENAME.
		String[] none = new String[0];
		Audio552511_PlaylistManager.setCurrentPlaylist(expander.expand(none, none, none, none).getPlaylist());
		startService(Audio552511_PlaylistManager.createExpandIntent(getApplicationContext(), R.array.song_files,
				R.array.song_titles, R.array.song_descriptions, R.array.song_track_types, PLAYLIST_FILENAME));
	}
	
	private void showPlaylist(Playlist shown) {
		playlist = shown;
		setTitle(shown.title);
		// The artwork string is looked up as a drawable name in this package; getIdentifier
		// returns 0 when there is no such drawable.
		artwork.setImageResource(getResources().getIdentifier(shown.artwork, "drawable", getPackageName()));
		ArrayList<String> titles = new ArrayList<String>();
		for (AudioItem item : shown.items) {
			titles.add(item.title);
		}
		songs.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}
	
	private void showTrackInfo(final AudioItem item) {
		// One request at a time.
		if (trackInfoTask != null) {
			return;
		}
		// The progress dialog goes up first. On the downloaded path, ItemTrackInfoCallback removes
		// it when the info arrives.
		trackInfoLoaded = false;
		showDialog(3);
		// With no service, or no downloaded file, there is nothing to read, so
		// UndownloadedItemInfo handles the item and no task is recorded.
		if (cacheService == null || !cacheService.isDownloaded(item.file)) {
			new UndownloadedItemInfo(this, item).run();
			return;
		}
		// The reader is captured by the task and also kept in retriever so it can be released from
		// outside the task.
		final MediaMetadataRetriever reader = new MediaMetadataRetriever();
		retriever = reader;
		// The task is run on the file path the cache gives for the item's source URI.
		trackInfoTask = new AsyncTask<String, Void, TrackInfo>() {
			
			private boolean failed;
			
			@Override
			protected TrackInfo doInBackground(String... paths) {
				// The three tags are read in this order and handed to TrackInfo in the same order.
				int[] keys = { MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
						MediaMetadataRetriever.METADATA_KEY_GENRE };
				String[] tags = new String[keys.length];
				boolean tagged = false;
				try {
					reader.setDataSource(paths[0]);
					for (int i = 0; i < keys.length; i++) {
						tags[i] = reader.extractMetadata(keys[i]);
						// tagged turns true if any key has a value. Missing values become empty
						// strings, so with only a genre present the result is ("", "", genre).
						tagged |= tags[i] != null;
						if (tags[i] == null) {
							tags[i] = "";
						}
					}
				} catch (RuntimeException e) {
					// setDataSource or extractMetadata throwing marks the task failed, and
					// onPostExecute then ignores whatever was returned.
					failed = true;
				}
				// No tag at all gives null, which ItemTrackInfoCallback turns into empty fields.
				return tagged ? new TrackInfo(tags[0], tags[1], tags[2]) : null;
			}
			
			@Override
			protected void onPostExecute(TrackInfo trackInfo) {
				// The failure path clears the request and frees the reader itself, because
				// ItemTrackInfoCallback, which does both otherwise, is not called.
				if (failed) {
					forgetTrackInfoRequest(Audio552511.this);
					releaseTrackInfoReader(Audio552511.this);
					new TrackInfoFailure(Audio552511.this).run();
				} else {
					new ItemTrackInfoCallback(Audio552511.this, item).onTrackInfo(trackInfo);
				}
			}
		}.execute(cacheService.getFilePath(item.file));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 reads infoTitle and infoText only when it is created. This is why
		// updateTrackInfoText removes it, so the next showDialog builds it with the new text.
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * The item's download ended.
	 */
	static void showDownloadResult(Audio552511 audio, AudioItem item, DownloadResult result) {
		// On failure the toast shows downloadErrorMessage, which onStatus stored just before.
		String message = result.success ? audio.getString(R.string.downloaded, item.title) : audio.downloadErrorMessage;
		Toast.makeText(audio, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Puts the info fields into the text of dialog 2, which is made anew the next time it shows.
	 */
	static void updateTrackInfoText(Audio552511 audio) {
		// The track_info format takes the five fields in this order.
		audio.infoText = audio.getString(R.string.track_info, audio.infoArtist, audio.infoAlbum, audio.infoGenre,
				audio.infoComment, audio.infoDescription);
		audio.removeDialog(2);
	}
	
	/**
	 * Forgets the track-info request in progress, so another can start.
	 */
	static void forgetTrackInfoRequest(Audio552511 audio) {
		audio.trackInfoTask = null;
	}
	
	/**
	 * Releases the reader of the track-info request.
	 */
	static void releaseTrackInfoReader(Audio552511 audio) {
		// The null check makes a second call do nothing, so both the failure path and the callback
		// path can call it.
		if (audio.retriever != null) {
			try {
				audio.retriever.release();
			} catch (IOException e) {
			}
			audio.retriever = null;
		}
	}
}
