/*
 * Runs playlist loading, expansion and saving as queued requests on an IntentService worker thread
 * and reports each outcome through local broadcasts. Each step writes a PlaylistStatus both to a
 * volatile field and synchronously to private SharedPreferences, so other components can poll it
 * through readStatus and its helpers. The static currentPlaylist links the actions: a successful
 * load sets it, expand reads it and replaces it with the expanded result, and save writes it out.
 * Cancel requests are caught in onStartCommand on the main thread, which flags the running loader
 * or expander ahead of the queue.
 */
package com.music.BPraakSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio552511_PlaylistManager extends IntentService
{
        /**
         * Serves both as the root of action and broadcast names and as the SharedPreferences file
         * name that holds the status.
         */
        private static final String pkgPrefix = "com.music.BPraakSongs.Audio552511.PlaylistManager";
        
        private static final String actionChannel = pkgPrefix + ".action.";
        private static final String broadcastChannel = pkgPrefix + ".broadcast.";
        
        /**
         * Extras are keyed under a different root from actions and broadcasts.
         */
        private static final String extrasPrefix = "com.music.BPraakSongs.PlaylistManager.extra.";
        
        private static final String ACTION_LOAD_PLAYLIST = actionChannel + "LOAD";
        private static final String ACTION_SAVE_PLAYLIST = actionChannel + "SAVE";
        private static final String ACTION_CANCEL_PROCESSING = actionChannel + "CANCEL";
        private static final String ACTION_EXPAND_PLAYLIST = actionChannel + "EXPAND";
        
        /**
         * Package-visible so code in the same package can register for these; the saved and error
         * broadcast names stay private to this class.
         */
        static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcastChannel + "PLAYLIST_NOT_LOADED";
        static final String BROADCAST_PLAYLIST_LOADED = broadcastChannel + "PLAYLIST_LOADED";
        static final String BROADCAST_PLAYLIST_EXPANDED = broadcastChannel + "PLAYLIST_EXPANDED";
        private static final String BROADCAST_PLAYLIST_SAVED = broadcastChannel + "PLAYLIST_SAVED";
        private static final String BROADCAST_ERROR = broadcastChannel + "ERROR";
        
        private static final String EXTRA_STATUS = extrasPrefix + "STATUS";
        private static final String EXTRA_PLAYLIST_ID = extrasPrefix + "PLAYLIST_ID";
        private static final String EXTRA_FILENAME = extrasPrefix + "FILENAME";
        private static final String EXTRA_FILES_RES_ID = extrasPrefix + "FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID = extrasPrefix + "TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID = extrasPrefix + "DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID = extrasPrefix + "TRACK_TYPES_RES_ID";
        private static final String EXTRA_MAX_AGE_MILLISECS = extrasPrefix + "MAX_AGE_MILLISECS";
        private static final String EXTRA_SAVE_AFTER_EXPANDING = extrasPrefix + "SAVE_AFTER_EXPANDING";
        /**
         * Static, so it outlives each service instance and is shared with callers of
         * getCurrentPlaylist and setCurrentPlaylist without synchronisation.
         */
        private static Playlist currentPlaylist;
        /**
         * Volatile because onStartCommand and onDestroy read or change these on the main thread
         * while onHandleIntent works on the worker thread.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        private volatile Playlist.PlaylistLoader loader;
        private volatile Playlist.PlaylistExpander expander;
        /**
         * Set by a cancel request and not cleared again within this instance, so any later load or
         * expand it handles also ends as cancelled.
         */
        private volatile boolean cancelled;
        private LocalBroadcastManager broadcaster;
        
        /**
         * Equals pkgPrefix followed by a dot.
         */
        public static String getPreferenceKeyPrefix() {
                return "com.music.BPraakSongs.Audio552511.PlaylistManager.";
        }
        
        public Audio552511_PlaylistManager() {
                super("Audio552511_PlaylistManager");            
        }
        
        /**
         * A max age of 0 makes loadPlaylist accept the stored playlist however old it is; the
         * 24-hour default in onHandleIntent applies only to intents that omit this extra.
         */
        static Intent createLoadIntent(Context appContext, String filename) {
                Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, appContext, Audio552511_PlaylistManager.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
                return intent;
        }
        
        /**
         * Always asks for the expanded playlist to be saved under filename; an empty filename
         * turns saving off in onHandleIntent.
         */
        static Intent createExpandIntent(Context appContext, int filesResId, int titlesResId,
                        int descriptionsResId, int trackTypesResId, String filename) {
                Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, appContext, Audio552511_PlaylistManager.class);
                intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
                intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
                intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
                intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
                return intent;
        }
        
        /**
         * Returns the playlist only when the loader finished without cancellation or failure and
         * the data is fresh enough, otherwise null. Status becomes FRESH, STALE, NOT_FOUND or
         * ERROR_LOADING; when the loader was cancelled or reports FAILED, the status the caller
         * set stays. The loader is stored in the field first so a cancel request can reach it
         * while load runs.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        	Playlist playlist = null;
        	
                loader = new Playlist.PlaylistLoader();
                if (loader != null) {
                        try {
                                // Taken before loading starts. Example: a timestamp 2 hours before
                                // now with a 24-hour limit gives an age of 7,200,000 ms, which
                                // passes; a timestamp later than now gives a negative age and
                                // counts as stale unless the limit is 0 or less.
                                long now = System.currentTimeMillis();
                                loader.load(this, filename);
                                if (!loader.isCancelled()) {
    	                                if (loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                                                long playlistAge = now - loader.timestamp;
                                                if ((maxAgeMillisecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) {
                                                        playlist = new Playlist(loader, this);
                                                        setStatus(PlaylistStatus.FRESH);
                                                        AudioService.keepPlaylist(playlist);
                                                }
                                                else {
                                                        setStatus(PlaylistStatus.STALE);
                                                }
                                        }
                                }
                                
                        }
                        catch (FileNotFoundException e) {
                                setStatus(PlaylistStatus.NOT_FOUND);
                        }
                        catch (IOException e) {
                                e.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                        
                }
                
                return playlist;
        }
        
        /**
         * Reads the status stored by this service, possibly from an earlier run; returns UNKNOWN
         * when the key is absent. A stored string that is not a PlaylistStatus name makes valueOf
         * throw IllegalArgumentException.
         */
        static PlaylistStatus readStatus(ContextWrapper context) {
        	PlaylistStatus status = PlaylistStatus.UNKNOWN;
                SharedPreferences settings = context.getSharedPreferences(pkgPrefix, Context.MODE_PRIVATE);
                if ((settings != null) && settings.contains("STATUS")) {
                        status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                }
                return status;
        }
        
        static boolean isExpanding(ContextWrapper context) {
        	return readStatus(context) == PlaylistStatus.EXPANDING;
        }
        
        static boolean isLoadingOrExpanding(ContextWrapper context) {
        	PlaylistStatus status = readStatus(context);
                return (status == PlaylistStatus.LOADING) ||
                	(status == PlaylistStatus.EXPANDING);
        }
        
        static boolean isSavingOrExpanding(ContextWrapper context) {
        	PlaylistStatus status = readStatus(context);
                return (status == PlaylistStatus.SAVING) ||
                	(status == PlaylistStatus.EXPANDING);
        }
        
        /**
         * broadcastError reports this field's value, so callers set the status before
         * broadcasting.
         */
        private void setStatus(PlaylistStatus newStatus) {
                status = newStatus;
                saveStatusToPrefs("STATUS", newStatus);
        }
        
        private void saveStatusToPrefs(String key, PlaylistStatus status) {
                SharedPreferences prefs = getSharedPreferences(pkgPrefix, Context.MODE_PRIVATE);
                if (prefs != null) {
                        SharedPreferences.Editor edit = prefs.edit();
                        if (edit != null) {
                                edit.putString(key, status.name());
                                // commit writes synchronously, so readStatus elsewhere sees the
                                // new status as soon as this returns.
                                edit.commit();
                        }
                }
        }
        
        @Override
        public void onCreate() {
                super.onCreate();
                // Every broadcast goes through this LocalBroadcastManager, so they reach only
                // receivers registered in this app's process.
                broadcaster = LocalBroadcastManager.getInstance(this);
        }
        
        @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
                if (intent != null) {
                        final String action = intent.getAction();
                        if (ACTION_CANCEL_PROCESSING.equals(action)) {
                                cancelled = true;
                                if (loader != null) {
                                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                                }
                                if (expander != null) {
                                	expander.cancel();
                                }
                                stopSelf();
                        }
                }
                return super.onStartCommand(intent, flags, startId);
        }
        
        @Override
	public void onDestroy() {
        	// A loader is left alone while status is SAVING, since savePlaylist puts its saving
        	// loader in the same field; only a pending or running loader is cancelled otherwise.
        	if ((status != PlaylistStatus.SAVING) && (loader != null) &&
					((loader.state == Playlist.PlaylistLoader.LoaderState.PENDING) ||
			(loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
					(expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
				expander.cancel();
			}
			
                super.onDestroy();
        }
        
        @Override
	protected void onHandleIntent(Intent intent) {
                if (intent != null) {
                        final String action = intent.getAction();
                        if (ACTION_LOAD_PLAYLIST.equals(action)) {
                                setStatus(PlaylistStatus.LOADING);
                                String filename = intent.getStringExtra(EXTRA_FILENAME);
                                // defaults to 24 hours
                                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                DateUtils.DAY_IN_MILLIS);
                                // A null or empty filename skips loading and ends in ERROR_LOADING
                                // with an error broadcast.
                                if ((filename != null) && !"".equals(filename)) {
                                	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                                        // Rechecks cancellation after the load, since a cancel may
                                        // have arrived on the main thread while it ran.
                                        if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
                                        		((expander == null) || !expander.isCancelled())) {
                                                if (playlist != null) {
                                                        Intent broadcast = new Intent();
                                                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                                        // The loaded playlist becomes the shared current one
                                                        // only on success and only after the cancellation
                                                        // check.
                                                        currentPlaylist = playlist;
                                                        broadcast.putExtra(EXTRA_FILENAME, filename);
                                                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                                        broadcaster.sendBroadcast(broadcast);
                                                }
                                                else {
                                                	// Carries the status loadPlaylist left, such as
                                                	// STALE or NOT_FOUND, so receivers can tell why
                                                	// nothing was loaded.
                                                	Intent broadcast = new Intent();
                                                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                                        broadcast.putExtra(EXTRA_STATUS, status.name());
                                                        broadcast.putExtra(EXTRA_FILENAME, filename);
                                                        broadcaster.sendBroadcast(broadcast);
                                                }
                                        }
                                        else {
                                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                                broadcastError(filename, null);
                                        }
                                }
                                else {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(filename, null);
                                }
                        }
                        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                                setStatus(PlaylistStatus.EXPANDING);
                                String playlistId = null;
                                int filesResId = 0;
                                int titlesResId = 0;
                                int descriptionsResId = 0;
                                int trackTypesResId = 0;
                                Playlist playlist = null;
                                String filename = null;
                                boolean saveAfterExpanding = false;
                                // Expansion starts from the current playlist; without one the
                                // request ends at once with ERROR_EXPANDING.
                                if (currentPlaylist != null) {
                                	playlistId = currentPlaylist.id;
                                        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                        filename = intent.getStringExtra(EXTRA_FILENAME);
                                        // A missing filename extra is null, which does not equal
                                        // an empty string, so saving stays on and later ends in
                                        // ERROR_SAVING inside savePlaylist.
                                        saveAfterExpanding = !"".equals(filename) &&
                                        		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                                        if (cancelled) {
                                        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, currentPlaylist.id);
                                                return;
                                        }
                                        else if (currentPlaylist != null) {
                                                Resources resources = getResources();
                                                if (resources != null) {
                                                    // Stored in the field before expanding so
                                                    // onStartCommand and onDestroy can cancel it
                                                    // mid-run; it takes the current playlist's id, name
                                                    // and descriptive fields.
                                                    expander = new Playlist.PlaylistExpander(
                                                    	currentPlaylist.id, currentPlaylist.name);
                                                    if (expander != null) {
                                                        String files[] = resources.getStringArray(filesResId);
                                                        String titles[] = resources.getStringArray(titlesResId);
                                                        String descriptions[] = resources.getStringArray(descriptionsResId);
                                                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                                                        expander.title = currentPlaylist.title;
                                                        expander.description = currentPlaylist.description;
                                                        expander.author = currentPlaylist.author;
                                                        expander.artwork = currentPlaylist.artwork;
                                                        playlist = expander.expand(
                                                            files, titles, descriptions, trackTypes).getPlaylist();
                                                    }
                                                }
                                        }
                                }
                                else {
                                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                                    broadcastError(null, null);
                                    return;   
                                }
                                
                                // Cancellation is checked before the result, so a cancelled
                                // expansion reports CANCELLED_EXPANDING even if expand returned a
                                // playlist.
                                if ((expander != null) && expander.isCancelled()) {
                                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                    broadcastError(null, playlistId);                                	
                                }
                                else if (playlist != null) {
                                	// EXPANDED is set before the broadcast and any save, so a
                                	// failed save afterwards overwrites it with ERROR_SAVING.
                                	setStatus(PlaylistStatus.EXPANDED);
                                        AudioService.releasePlaylist(currentPlaylist);
                                        Intent broadcast = new Intent();
                                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        currentPlaylist = playlist;
                                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                        broadcaster.sendBroadcast(broadcast);
                                        if (saveAfterExpanding) {
                                                savePlaylist(playlist, filename);
                                        }
                                }
                                else {
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, playlistId);
                                }
                        }
                        else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                                // Saves whatever currentPlaylist holds; when it is null,
                                // savePlaylist ends in ERROR_SAVING.
                                setStatus(PlaylistStatus.SAVING);
                                String filename = intent.getStringExtra(EXTRA_FILENAME);
                                savePlaylist(currentPlaylist, filename);
                        }
                        else if (ACTION_CANCEL_PROCESSING.equals(action)) {
                                // cancelling is handled in onStartCommand
                        }
                }
        }
        
        static Playlist getCurrentPlaylist() {
        	return currentPlaylist;
        }
        
        static void setCurrentPlaylist(Playlist playlist) {
        	currentPlaylist = playlist;
        }
        
        /**
         * Succeeds only with a non-null playlist, a non-empty filename and no IOException from
         * save; every other case ends in ERROR_SAVING and an error broadcast with the filename.
         * The new loader wrapping the playlist replaces the loader field, and the SAVING status
         * keeps onDestroy from cancelling it.
         */
        private void savePlaylist(Playlist playlist, String filename) {
                boolean saved = false;
                if ((playlist != null) && (filename != null)) {
                        if (!"".equals(filename)) {
                                setStatus(PlaylistStatus.SAVING);
                                loader = new Playlist.PlaylistLoader(playlist);
                                if (loader != null) {
                                        try {
                                                loader.save(this, filename);
                                                saved = true;
                                        }
                                        catch (IOException e) {
                                                e.printStackTrace();
                                        }
                                }
                        }
                }
                if (saved) {
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                }
                else {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                }
        }
        
        private void broadcastPlaylistSaved(String filename) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
        }
        
        /**
         * Each error broadcast carries the current status name; filename and playlist id are added
         * only when non-null, so receivers must handle their absence.
         */
        private void broadcastError(String filename, String playlistId) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ERROR);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                if (filename != null) {
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                }
                if (playlistId != null) {
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                }
                broadcaster.sendBroadcast(broadcast);
        }
}
