/*
 * Runs as an Android service that owns the current audio cache map and coordinates separate worker
 * services through local broadcasts. It starts downloads, cache saves and cache loads as their own
 * services, reacts to their result broadcasts in four inner receivers, and sends its own
 * AudioCache broadcasts to listeners. Cache maps live in a static registry keyed by cache file
 * name, so a map can be handed to other components by name and swapped in by switchToCache. Time
 * stamps mark the cache dirty on every status change, and the cache is written when the last
 * counted download ends or the service is destroyed. Receivers are registered in onCreate and
 * removed in onDestroy, and a save or load already running under the same name is not started
 * again.
 */
package com.music.BPraakSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController by passing each query and update to cacheMap, and is used both
 * as a started service through onStartCommand actions and as a bound one through onBind.
 */
public class AudioCacheService extends Service implements AudioCacheController {
	
	/**
	 * Passed as the first constructor argument to every AudioCacheMap this service creates, so
	 * changing it affects the initial, fallback and freshly registered maps alike.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}
	
	private void startForegroundNotification(Notification notification) {
		
	    // Each call counts one more download that a later DOWNLOADED, CANCELLED or ERROR result
	    // must end. startForeground reuses one notification id, so repeated calls update a single
	    // notification rather than adding more.
	    activeDownloads++;
	    startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Static, so entries outlive any one service instance; it stays null until the first
	 * registerCache call with a non-empty name.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry = null;
	
	public static void registerCache(String fileName, AudioCacheMap cache) {
	
		// A null or empty name is ignored. A null cache removes the entry instead of storing it,
		// which matters because ConcurrentHashMap rejects null values.
		if (fileName != null && fileName.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(fileName, cache);
				} else {
					cacheRegistry.remove(fileName);
				}
			}
		}
	}
	
	/**
	 * Reads the flag that markNotFound writes, using the same preferences file and key prefix;
	 * returns false when the flag was never set. The name must not be null here.
	 */
	static boolean wasNotFound(Context context, String filename) {
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}
	
	private void startSaving(String fileName, AudioCacheMap theCache) {
		// A save of the name already being saved is refused. A save of another name overwrites
		// savingFileName, and results that arrive later for the earlier name are then ignored by
		// the saver receiver.
		if (fileName != null && fileName.length() > 0 && theCache != null && (! fileName.equals(savingFileName))) {
			Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			
			// The saver intent carries only the file name, so the map is registered first to make
			// it reachable through getCache under that name.
			registerCache(fileName, theCache);
			
			saveIntent.putExtra("com.music.BPraakSongs.extra.FILENAME", fileName);
			
			savingFileName = fileName;
			// Read back by the saver receiver when SAVED arrives for this name.
			saveStartTime = System.currentTimeMillis();
		
			// Started as a foreground service so it may be launched while the app is in the
			// background on newer Android versions.
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}
	
	/**
	 * Returns null for a null or empty name, before anything was ever registered, or when nothing
	 * is registered under the name.
	 */
	public static AudioCacheMap getCache(String fileName) {
		AudioCacheMap result = null;
		
		if (fileName != null && fileName.length() > 0) {
			if (cacheRegistry != null) {
				result = cacheRegistry.get(fileName);
			}
		}
		
		return result;
	}
	
	/**
	 * The flag is written with apply, so it is stored asynchronously; a null or empty name writes
	 * nothing.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheSaver results. An outcome is accepted only when its file name matches
	 * savingFileName, so a late result for an older save changes nothing. Every accepted outcome
	 * clears savingFileName and then starts the queued load, if one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		public AudioCacheSaverReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.music.BPraakSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.music.BPraakSongs.extra.FILENAME");
				
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
					
					// lastSaveTime moves only on a successful save, to the time the save started, so
					// a change made meanwhile still counts. After CANCELLED or ERROR the cache still
					// counts as changed and is saved again later.
					lastSaveTime = saveStartTime;
					
					AudioCacheService.this.broadcastSaved(fileName);
					
					AudioCacheService.this.savingFileName = "";
					
					// A load waiting for the save starts here; startLoading clears queuedFileName
					// when the names match, and the next line clears it in any case.
					if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
						AudioCacheService.this.startLoading(AudioCacheService.this.queuedFileName);
						AudioCacheService.this.queuedFileName = "";
					}
				}
				
			} else if ("com.music.BPraakSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				
				String fileName = intent.getStringExtra("com.music.BPraakSongs.extra.FILENAME");
				
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
					
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.savingFileName = "";
					
					if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
						AudioCacheService.this.startLoading(AudioCacheService.this.queuedFileName);
						AudioCacheService.this.queuedFileName = "";
					}
				}
				
			} else if ("com.music.BPraakSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				
				String fileName = intent.getStringExtra("com.music.BPraakSongs.extra.FILENAME");
				
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
					
					// The error broadcast carries no file name, only an empty FILE extra.
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFileName = "";
					
					if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
						AudioCacheService.this.startLoading(AudioCacheService.this.queuedFileName);
						AudioCacheService.this.queuedFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheLoader results. A MERGE_AND_DELETE load folds a second cache file into the
	 * current map and removes that file; a plain load is accepted only for the current or the
	 * loading file name.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		public AudioCacheLoaderReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.music.BPraakSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				
				String fileName = intent.getStringExtra("com.music.BPraakSongs.extra.FILENAME");
				
				if (fileName != null && fileName.length() > 0) {
					boolean merge = intent.getBooleanExtra("com.music.BPraakSongs.extra.MERGE_AND_DELETE", false);
					
					if (merge) {
						// Merge the loaded cache into the current one, then delete its file
						if (! fileName.equals(AudioCacheService.this.currentFileName)) {
							
							AudioCacheMap mergeCache = AudioCacheService.getCache(fileName);
							
							if (mergeCache != null) {
								
								// The registered map takes over this service's listeners, so its
								// deletes and status changes are reported like those of the
								// current map.
								mergeCache.deleteListener = AudioCacheService.this.deleteListener;
								mergeCache.statusListener = AudioCacheService.this.broadcastingStatusListener;
								
								// Entries of the current map are merged into the loaded one, which
								// then becomes the current map; the identity check keeps a map
								// from being merged into itself.
								if (mergeCache != AudioCacheService.this.cacheMap) {
									if (AudioCacheService.this.cacheMap != null) {
										mergeCache.merge(AudioCacheService.this.cacheMap);
									}
								}
								
								AudioCacheService.this.cacheMap = mergeCache;

								// Re-registered under currentFileName, so that name now points at
								// the merged map, which is the one the next save writes.
								registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
								
								// getFileStreamPath resolves the name inside the app's private
								// files directory; deletion runs on a FileDeleteTask whose result
								// is not used.
								File saveFile = getFileStreamPath(fileName);
								
								String filePath = saveFile.getAbsolutePath();
								if (saveFile.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										
										@Override
										public void onDeleteResult(boolean result) {}
									});
									task.execute(filePath);
								}
								
								// Flags the merged file as gone, so wasNotFound reports true for
								// it from now on.
								markNotFound(AudioCacheService.this, fileName);
								
								// Its registry entry is dropped because its content now lives
								// under currentFileName.
								if (cacheRegistry != null) {
									cacheRegistry.remove(fileName);
								}
								
								// Marks the cache dirty so the merged result is written on the
								// next saveCurrentCache.
								AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
								
								AudioCacheService.this.broadcastLoaded(fileName);
								
								return;
							}
							
						}
					} else if (fileName.equals(AudioCacheService.this.currentFileName) || fileName.equals(AudioCacheService.this.loadingFileName)) {
						// With merge set to true, the map that was current before is folded into
						// the loaded one, unless the two are the same object.
						switchToCache(fileName, true);
						
						if (fileName.equals(AudioCacheService.this.queuedFileName)) {
							AudioCacheService.this.queuedFileName = "";
						}
					
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
					
						AudioCacheService.this.broadcastLoaded(fileName);
					
						// Cleared only after switchToCache, so if that call finds no registered
						// map and calls startLoading, the same name still counts as loading and no
						// second load is started.
						AudioCacheService.this.loadingFileName = "";
					}
				}
				
			} else if ("com.music.BPraakSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				
				String fileName = intent.getStringExtra("com.music.BPraakSongs.extra.FILENAME");
				
				// Only the load in progress can be cancelled; clearing its name lets a later
				// startLoading of the same file go ahead.
				if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
					
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.loadingFileName = "";
				}
				
			} else if ("com.music.BPraakSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				
				String fileName = intent.getStringExtra("com.music.BPraakSongs.extra.FILENAME");
				
				// A missing file in merge mode is not reported: the name is only flagged as not
				// found and loadingFileName is left untouched.
				if (intent.getBooleanExtra("com.music.BPraakSongs.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
				
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("com.music.BPraakSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				
				String fileName = intent.getStringExtra("com.music.BPraakSongs.extra.FILENAME");

				// Errors from merge loads are dropped; only a failed plain load of the loading
				// file is reported.
				if (! intent.getBooleanExtra("com.music.BPraakSongs.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles FileDownloader broadcasts. An item is acted on when its download was started for the
	 * current cache file or the current map already holds its URI. The AUDIO_CACHE_FILENAME extra
	 * is the name that was current when download() started it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		public FileDownloaderReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			boolean isCurrent = false;
			
			String fileName = intent.getStringExtra("com.music.BPraakSongs.extra.AUDIO_CACHE_FILENAME");
				
			if (fileName != null) {
				// Example: a download started while currentFileName was a reports a; after a
				// switch to b the same download is no longer current and is handled only if the
				// new map holds its URI.
				isCurrent = fileName.equals(AudioCacheService.this.currentFileName);
			}
			
			if ("com.music.BPraakSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			
				String fromURI = intent.getStringExtra("com.music.BPraakSongs.extra.FROM_URI");
				
				if (fromURI != null && fromURI.length() > 0) {
					if (isCurrent || cacheMap.hasItem(fromURI)) {
					
						String filePath = intent.getStringExtra("com.music.BPraakSongs.extra.TO_PATH");
					
						cacheMap.setState(fromURI, CacheItem.DownloadState.DOWNLOADING);
					
						// Recording the URI lets its end result be counted down even after the
						// current cache file has changed.
						AudioCacheService.this.addPendingDownload(fromURI);
					
						AudioCacheService.this.broadcastDownloading(fromURI, filePath);
					}
				}
				
			} else if ("com.music.BPraakSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				
				String fromURI = intent.getStringExtra("com.music.BPraakSongs.extra.FROM_URI");
				
				if (fromURI != null && fromURI.length() > 0) {
					if (isCurrent || cacheMap.hasItem(fromURI)) {
					
						String filePath = intent.getStringExtra("com.music.BPraakSongs.extra.TO_PATH");
					
						cacheMap.setDownloaded(fromURI, true);
						cacheMap.setState(fromURI, CacheItem.DownloadState.DOWNLOADED);
					
						// The autoplay intent fires once the file is in place; a cancelled
						// PendingIntent is ignored.
						if (intent.getBooleanExtra("com.music.BPraakSongs.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.BPraakSongs.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
					
						// Must be computed before the URI is removed from pendingDownloads below,
						// or a download that is no longer current would never be counted down.
						boolean countedDownload = isCurrent || AudioCacheService.this.isPending(fromURI);
					
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(fromURI);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								// The set is dropped when empty, so isPending is false without a
								// lookup and addPendingDownload builds a new one.
								AudioCacheService.this.pendingDownloads = null;
							}
						}
					
						AudioCacheService.this.broadcastDownloaded(fromURI, filePath);
					
						if (countedDownload) {
							// Example: with two downloads started, activeDownloads is 2. The first
							// end leaves 1 and the service stays in the foreground; the second
							// reaches 0, saves the cache if it changed and leaves the foreground,
							// removing the notification. Clamping to 0 stops extra end results
							// from driving the count below zero.
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveCurrentCache();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					
					if (! isCurrent) {
						// Downloads for another cache file are recorded through the updater
						String filePath = intent.getStringExtra("com.music.BPraakSongs.extra.TO_PATH");
					
						if (fileName != null && fileName.length() > 0 && fromURI != null && fromURI.length() > 0 && filePath != null && filePath.length() > 0) {
						
							// SET_DOWNLOADED asks AudioCacheUpdater to record the path in the
							// cache named by fileName; its results come back to
							// AudioCacheUpdaterReceiver.
							Intent updatedIntent = new Intent("com.music.BPraakSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
						
							if (intent != null) {
								// All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
								// copied first, and the three keys set next override any copied
								// values.
								updatedIntent.putExtras(intent.getExtras());
							}
						
							updatedIntent.putExtra("com.music.BPraakSongs.extra.AUDIO_CACHE_FILENAME", fileName);
						
							updatedIntent.putExtra("com.music.BPraakSongs.extra.KEY", fromURI);
							updatedIntent.putExtra("com.music.BPraakSongs.extra.PATH", filePath);
						
							ContextCompat.startForegroundService(AudioCacheService.this, updatedIntent);
						}
					}
				}
				
			} else if ("com.music.BPraakSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromURI = intent.getStringExtra("com.music.BPraakSongs.extra.FROM_URI");
				
				if (fromURI != null && fromURI.length() > 0) {
					if (isCurrent || cacheMap.hasItem(fromURI)) {
					
					// Byte counts arrive as long values that default to 0 when absent, and are
					// cast to int for the progress bar.
					long played = intent.getLongExtra("com.music.BPraakSongs.extra.PROGRESS_BYTES", 0);
				
					long total = intent.getLongExtra("com.music.BPraakSongs.extra.TOTAL_BYTES", 0);
				
					String filePath = intent.getStringExtra("com.music.BPraakSongs.extra.TO_PATH");
					
					String fileTitle = "";

					// The title is the last path segment: /x/y/song.mp3 gives song.mp3, a path
					// with only backslashes is split at the last one, and a path with neither
					// separator is used whole.
					if (filePath != null) {
						fileTitle = filePath;
						int i = fileTitle.lastIndexOf('/');
						if (i < 0) {
							i = fileTitle.lastIndexOf('\\');
						}
						if (i >= 0) {
							fileTitle = fileTitle.substring(i + 1);
						}
					}
				
					// The builder is shared, so this content text stays on it until download()
					// resets it to empty for the next start.
					NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder().setContentText(fileTitle).setProgress(((int) total), ((int) played), false);
					Notification notification = builder.build();
				
					// Posting with the foreground id replaces the content of the foreground
					// notification.
					notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				
			} else if ("com.music.BPraakSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String fromURI = intent.getStringExtra("com.music.BPraakSongs.extra.FROM_URI");
				
				if (fromURI != null && fromURI.length() > 0) {
					if (isCurrent || cacheMap.hasItem(fromURI)) {
					
						cacheMap.setState(fromURI, CacheItem.DownloadState.CANCELLED);
					
						// Computed before the URI is removed below, for the same reason as in the
						// DOWNLOADED branch.
						boolean countedDownload = isCurrent || AudioCacheService.this.isPending(fromURI);
					
						if (countedDownload) {
							if (AudioCacheService.this.pendingDownloads != null) {
								AudioCacheService.this.pendingDownloads.remove(fromURI);
								if (AudioCacheService.this.pendingDownloads.isEmpty()) {
									AudioCacheService.this.pendingDownloads = null;
								}
							}
						
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveCurrentCache();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
				
			} else if ("com.music.BPraakSongs.FileDownloader.broadcast.ERROR".equals(action)) {
				
				String fromURI = intent.getStringExtra("com.music.BPraakSongs.extra.FROM_URI");
				
				if (fromURI != null && fromURI.length() > 0) {
					boolean broadcastItem = isCurrent || cacheMap.hasItem(fromURI);
					if (broadcastItem) {
						
						cacheMap.setState(fromURI, CacheItem.DownloadState.ERROR);
			
						// With a message, one AudioCache ERROR broadcast carries the text in its
						// FILE extra; without one, the plain error broadcast with an empty FILE is
						// sent.
						String errorMessage = intent.getStringExtra("com.music.BPraakSongs.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
						
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.music.BPraakSongs.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.music.BPraakSongs.extra.FILE", errorMessage);
							AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
						
						} else {
						
							AudioCacheService.this.broadcastError();
						}
					
						boolean countedDownload = isCurrent || AudioCacheService.this.isPending(fromURI);
					
						if (countedDownload) {
							if (AudioCacheService.this.pendingDownloads != null) {
								AudioCacheService.this.pendingDownloads.remove(fromURI);
								if (AudioCacheService.this.pendingDownloads.isEmpty()) {
									AudioCacheService.this.pendingDownloads = null;
								}
							}
						
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveCurrentCache();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheUpdater results for downloads that were forwarded from another cache file.
	 * Each result ends a counted download when its key is still pending. SAVED also reports the
	 * file as downloaded and fires autoplay, while CANCELLED and ERROR send no broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		
		public AudioCacheUpdaterReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.music.BPraakSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				
				String key = intent.getStringExtra("com.music.BPraakSongs.extra.KEY");
				
				if (key != null && key.length() > 0) {
					String filePath = intent.getStringExtra("com.music.BPraakSongs.extra.PATH");
					
					// Autoplay runs whether or not the key is still pending.
					if (intent.getBooleanExtra("com.music.BPraakSongs.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.BPraakSongs.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
				}
					
				if (AudioCacheService.this.isPending(key)) {
					
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(key);
						if (AudioCacheService.this.pendingDownloads.isEmpty()) {
							AudioCacheService.this.pendingDownloads = null;
						}
					}
					
					AudioCacheService.this.broadcastDownloaded(key, filePath);
					
					AudioCacheService.this.activeDownloads--;
					if (AudioCacheService.this.activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						AudioCacheService.this.saveCurrentCache();
						AudioCacheService.this.stopForeground(true);
					}
	
				} else {
					// DOWNLOADED is broadcast even when the key is not pending, so listeners learn
					// the new path either way; only the counter handling differs.
					AudioCacheService.this.broadcastDownloaded(key, filePath);
				}
				}
				
			} else if ("com.music.BPraakSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				
				String key = intent.getStringExtra("com.music.BPraakSongs.extra.KEY");
				
				if (key != null && key.length() > 0) {
				if (AudioCacheService.this.isPending(key)) {
					
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(key);
						if (AudioCacheService.this.pendingDownloads.isEmpty()) {
							AudioCacheService.this.pendingDownloads = null;
						}
					}
					
					AudioCacheService.this.activeDownloads--;
					if (AudioCacheService.this.activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						AudioCacheService.this.saveCurrentCache();
						AudioCacheService.this.stopForeground(true);
					}
				}
				}
				
			} else if ("com.music.BPraakSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				
				String key = intent.getStringExtra("com.music.BPraakSongs.extra.KEY");
				
				if (key != null && key.length() > 0) {
				if (AudioCacheService.this.isPending(key)) {
					
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(key);
						if (AudioCacheService.this.pendingDownloads.isEmpty()) {
							AudioCacheService.this.pendingDownloads = null;
						}
					}
					
					AudioCacheService.this.activeDownloads--;
					if (AudioCacheService.this.activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						AudioCacheService.this.saveCurrentCache();
						AudioCacheService.this.stopForeground(true);
					}
				}
				}
			}
		}
	}

	/**
	 * Set in onCreate; every broadcast method uses it, so none of them can run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Name under which the current map is registered and saved. It is empty until switchToCache
	 * sets it and is sent with each download, so results can be matched to it.
	 */
	String currentFileName = "";
	/**
	 * Name of the save in flight, empty when none; it stays null until onCreate sets it.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight, empty when none; it stays null until onCreate sets it.
	 */
	private String loadingFileName;
	/**
	 * Name of a load to start once the running save ends, empty when none.
	 */
	private String queuedFileName = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * URIs whose downloads this service counts in activeDownloads; null whenever the set would be
	 * empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads started through startForegroundNotification and not yet ended; the service leaves
	 * the foreground when this drops to 0.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Millisecond clock times; the cache counts as dirty while lastChangeTime is later than
	 * lastSaveTime.
	 */
	private long lastSaveTime;
	/**
	 * Start time of the save in flight.
	 */
	private long saveStartTime;
	/**
	 * Set on every status change and on each accepted load.
	 */
	private long lastChangeTime;
	
	/**
	 * Shared by every map this service adopts; it reports each file deletion as DELETED or as an
	 * error message.
	 */
	private AudioCacheMap.DeleteListener deleteListener;
	
	/**
	 * The map that all queries and updates go to; replaced by switchToCache and merge loads, and
	 * null after onDestroy.
	 */
	AudioCacheMap cacheMap;
	private AudioCacheController.StatusListener statusListener;

	/**
	 * Attached to every map this service adopts, so status changes from any of them mark the cache
	 * dirty and are broadcast.
	 */
	private AudioCacheController.StatusListener broadcastingStatusListener;
	
	/**
	 * Listeners and the initial map are built here, before onCreate; the map only gets its status
	 * listener in onCreate.
	 */
	public AudioCacheService() {
		super();
		
	    deleteListener = new AudioCacheMap.DeleteListener() {
			
			@Override
			public void onDeleted(String fromURI, String filePath, boolean success) {
				if (success) {
					broadcastDeleted(fromURI, filePath);
				} else {
					// The failed path is formatted into the unable_to_delete_file string resource.
					broadcastErrorMessage(fromURI, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
				}
			}
		};
		
	    cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	    
	    broadcastingStatusListener = new AudioCacheController.StatusListener() {
			
			@Override
			public void onStatusChanged(String fileName, CacheItem.DownloadState downloadState) {
				
				// Any status change marks the cache dirty, so the next saveCurrentCache writes it.
				AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
				
				AudioCacheService.this.broadcastStatus(fileName, downloadState);
				
				if (AudioCacheService.this.statusListener != null) {
					AudioCacheService.this.statusListener.onStatusChanged(fileName, downloadState);
				}
			}
		};
	}

	/**
	 * Saves the current map under the given name, even when that name differs from
	 * currentFileName.
	 */
	final void saveCache(String fileName) {
		startSaving(fileName, cacheMap);
	}
	
	/**
	 * Writes the current map only when it changed since the last successful save; a save already
	 * running for the same name makes this do nothing.
	 */
	private void saveCurrentCache() {
		if (hasChangedSinceSave()) {
			saveCache(currentFileName);
		}
	}
	
	private void broadcastSaved(String fileName) {
		
		Intent intent = new Intent();
		intent.setAction("com.music.BPraakSongs.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.music.BPraakSongs.extra.FILENAME", fileName);
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Does nothing after onDestroy, when cacheMap is null; the other setters that pass through to
	 * the map behave the same way.
	 */
	final public void setState(String fileName, CacheItem.DownloadState downloadState) {
		
		if (cacheMap != null) {
			cacheMap.setState(fileName, downloadState);
		}
	}
	
	final public void setDownloaded(String fileName, boolean downloaded) {
		
		if (cacheMap != null) {
			cacheMap.setDownloaded(fileName, downloaded);
		}
	}

	private void broadcastDownloading(String fromURI, String filePath) {
		
		Intent intent = new Intent();
		intent.setAction("com.music.BPraakSongs.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.music.BPraakSongs.extra.FROM_URI", fromURI);
		
		intent.putExtra("com.music.BPraakSongs.extra.TO_PATH", filePath);
		
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromURI, String filePath) {
		
		Intent intent = new Intent();
		intent.setAction("com.music.BPraakSongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.music.BPraakSongs.extra.FROM_URI", fromURI);
		
		intent.putExtra("com.music.BPraakSongs.extra.TO_PATH", filePath);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * With no map registered for the name, an empty one is registered and becomes current at once
	 * while its file loads; LOADED then calls back here and finds it. With a registered map, it
	 * takes over the listeners and, when merge is set, absorbs the entries of the previous map.
	 */
	final void switchToCache(String fileName, boolean merge) {
		AudioCacheMap newCache = getCache(fileName);

		if (newCache == null) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cacheMap.statusListener = broadcastingStatusListener;
			
			registerCache(fileName, cacheMap);
			
			startLoading(fileName);
		} else {
			
			newCache.deleteListener = deleteListener;
			newCache.statusListener = broadcastingStatusListener;
			
			if (merge) {
				if (cacheMap != null && newCache != cacheMap) {
					newCache.merge(cacheMap);
				}
			}
	
			cacheMap = newCache;
		}

		// Set in both branches, so saves and downloads after this call use the new name.
		currentFileName = fileName;
	}
	
	final void startLoading(String fileName) {
		// A second request for the name already loading is ignored. Loading uses a plain
		// startService, unlike saves, which start as foreground services.
		if (fileName != null && fileName.length() > 0 && (! fileName.equals(loadingFileName))) {
			Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra("com.music.BPraakSongs.extra.FILENAME", fileName);
			
			loadingFileName = fileName;
			
			startService(loadIntent);
			
			if (fileName.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}
	
	final void broadcastLoaded(String fileName) {
		
		Intent intent = new Intent();
		intent.setAction("com.music.BPraakSongs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.music.BPraakSongs.extra.FILENAME", fileName);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String fileName) {
		
		Intent intent = new Intent();
		intent.setAction("com.music.BPraakSongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.music.BPraakSongs.extra.FILENAME", fileName);
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an empty FILE extra, so listeners see an error with no file name or message.
	 */
	final void broadcastError() {
		
		Intent intent = new Intent();
		intent.setAction("com.music.BPraakSongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.music.BPraakSongs.extra.FILE", "");
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries both the affected file and the message text, the latter under ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String file, String errorMessage) {
		
		Intent intent = new Intent();
		intent.setAction("com.music.BPraakSongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.music.BPraakSongs.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.music.BPraakSongs.extra.FILE", file);
		
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromURI, String filePath) {
		
		Intent intent = new Intent();
		intent.setAction("com.music.BPraakSongs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.music.BPraakSongs.extra.FROM_URI", fromURI);
		
		intent.putExtra("com.music.BPraakSongs.extra.TO_PATH", filePath);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastStatus(String fileName,
			CacheItem.DownloadState downloadState) {
		
		Intent intent = new Intent();
		intent.setAction("com.music.BPraakSongs.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.music.BPraakSongs.extra.STATUS", downloadState.name());
		
		intent.putExtra("com.music.BPraakSongs.extra.FILE", fileName);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromURI, String filePath) {
		
		Intent intent = new Intent();
		intent.setAction("com.music.BPraakSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.music.BPraakSongs.extra.FROM_URI", fromURI);
		
		intent.putExtra("com.music.BPraakSongs.extra.TO_PATH", filePath);
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Example: a change at 1000 ms after a save that started at 900 ms is dirty; a save starting
	 * at 1000 ms or later makes it clean.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused; the audio_cache channel id matches the channel that onCreate creates
	 * on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
	
	    if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
		        .setContentTitle(getString(R.string.status_downloading))
		        .setCategory(Notification.CATEGORY_SERVICE)
		        .setSmallIcon(android.R.drawable.stat_sys_download)
		        .setTicker("")
		        .setOnlyAlertOnce(true)
		        .setOngoing(true)
		        .setShowWhen(false);
		}
		
		return notificationBuilder;
	}
	
	/**
	 * The set ignores duplicates, so a URI is counted once however often DOWNLOADING arrives.
	 */
	private void addPendingDownload(String fromURI) {
	
	    if (pendingDownloads == null) {
	        pendingDownloads = new ArraySet<String>();
	    }
	    
	    pendingDownloads.add(fromURI);
	}
	
	final boolean isPending(String fromURI) {
		return (pendingDownloads != null) && (fromURI != null) && (pendingDownloads.contains(fromURI));
	}
	
	/**
	 * Returns true when the file is already cached, the download is already pending, or a new
	 * download was started. Returns false for an empty URI, after onDestroy, or with no network,
	 * and in those cases nothing changes.
	 */
	public final boolean download(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
	
		if (isPending(fromURI)) {
			return true;
		}
	
		if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
			
			// A file marked downloaded but missing on disk falls through and is downloaded again.
			if ((! overwrite) && cacheMap.isDownloaded(fromURI)) {
				
				String cachePath = cacheMap.getFilePath(fromURI);
				
				File cacheFile = new File(cachePath);
				
				if (cacheFile.exists()) {
					cacheMap.setState(fromURI, CacheItem.DownloadState.READY);
					broadcastAlreadyInCache(fromURI, cachePath);
					return true;
				}
			}
			
			if (NetworkUtils.isAvailable()) {
				cacheMap.setState(fromURI, CacheItem.DownloadState.QUEUED);

				// The target directory is created if absent, and a fresh path is stored on the
				// item before the intent reads it back.
				File dir = new File(cacheMap.getCacheDirectory());
				dir.mkdirs();
				
				String tempPath = cacheMap.createFilePath(fromURI);
				cacheMap.setFilePath(fromURI, tempPath);
				
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				
				downloadIntent.putExtra("com.music.BPraakSongs.extra.FROM_URI", fromURI);
				downloadIntent.putExtra("com.music.BPraakSongs.extra.TO_PATH", cacheMap.getFilePath(fromURI));
				downloadIntent.putExtra("com.music.BPraakSongs.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.music.BPraakSongs.extra.AUTOPLAY", autoplay);
				// Lets the downloader receiver tell whether the result belongs to the cache that
				// is current when it arrives.
				downloadIntent.putExtra("com.music.BPraakSongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloadIntent.putExtra("com.music.BPraakSongs.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.music.BPraakSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadIntent.putExtra("com.music.BPraakSongs.extra.OVERWRITE", false);
				// A response of type text/html is listed as unacceptable to the downloader.
				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.music.BPraakSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				
				// Foreground is entered for each download started; its end counts it down.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				
				startService(downloadIntent);
				
				// Added after the service start; the DOWNLOADING result adds it again, which the
				// set ignores.
				addPendingDownload(fromURI);
				
				return true;
			}
		}
		
		return false;
	}
	
	public final boolean startDownload(String fromURI) {
		return download(fromURI, false, false, null);
	}

	/**
	 * The key is a source URI. Returns true whenever the item is marked downloaded, even when the
	 * path is empty or the file is removed later on a background task; otherwise it returns false.
	 */
	public final boolean delete(final String fileName) {
		if (cacheMap != null && fileName != null && fileName.length() > 0) {
				
				if (cacheMap.isDownloaded(fileName)) {
					final String path = cacheMap.getFilePath(fileName);
					if (path != null && path.length() > 0) {
						
						File cacheFile = new File(path);
						
						// A file already missing on disk just has the item's flags cleared, with
						// no DELETED broadcast.
						if (cacheFile.exists()) {
							
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								
								@Override
								public void onDeleteResult(boolean result) {
									if (result) {
										cacheMap.setDownloaded(fileName, false);
										cacheMap.setState(fileName, CacheItem.DownloadState.READY);
										broadcastDeleted(fileName, path);
									} else {
										broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							task.execute(path);
						} else {
							cacheMap.setDownloaded(fileName, false);
							cacheMap.setState(fileName, CacheItem.DownloadState.READY);
						}
					}
					
					return true;
				}
		}
		
		return false;
	}
	
	/**
	 * Each query below falls back to an empty string, CacheItem.empty() or false when cacheMap is
	 * null, as it is after onDestroy.
	 */
	public final String getCacheDirectory() {
		
		String result = "";
		
		if (cacheMap != null) {
			result = cacheMap.getCacheDirectory();
		}
		
		return result;
	}
	
	public final CacheItem getItem(String fromURI) {
		
		CacheItem result;
		
		if (cacheMap != null) {
			result = cacheMap.getItem(fromURI);
		} else {
			result = CacheItem.empty();
		}
		
		return result;
	}
	
	public final boolean hasItem(String fromURI) {
		
		boolean result = false;
		
		if (cacheMap != null) {
			result = cacheMap.hasItem(fromURI);
		}
		
		return result;
	}
	
	public final boolean isDownloaded(String fromURI) {
		
		boolean result = false;
		
		if (cacheMap != null) {
			result = cacheMap.isDownloaded(fromURI);
		}
		
		return result;
	}
	
	public final String getFilePath(String fromURI) {
		
		String result = "";
		
		if (cacheMap != null) {
			result = cacheMap.getFilePath(fromURI);
		}
		
		return result;
	}
	
	public final String getFileName(String fromURI) {
		
		String result = "";
		
		if (cacheMap != null) {
			result = cacheMap.getFileName(fromURI);
		}
		
		return result;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// ServiceBinder gives bound clients this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Creates the notification channel, makes sure a usable map carries the status listener, and
	 * registers the four receivers; a registration is skipped when its receiver already exists.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
	
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		
		// A null map or the shared EMPTY map is replaced, so updates never go to the shared
		// instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
		    cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
	    cacheMap.statusListener = broadcastingStatusListener;
		
		if (downloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter("com.music.BPraakSongs.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.music.BPraakSongs.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.music.BPraakSongs.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.music.BPraakSongs.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.music.BPraakSongs.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter saverIntentFilter = new IntentFilter("com.music.BPraakSongs.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.music.BPraakSongs.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.music.BPraakSongs.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				// The save and load names start empty here, so the receivers' name comparisons
				// work from the first broadcast.
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter loaderIntentFilter = new IntentFilter("com.music.BPraakSongs.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.music.BPraakSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.music.BPraakSongs.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.music.BPraakSongs.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				loadingFileName = "";
			}
		}
		
		if (updaterReceiver == null) {
			IntentFilter updaterIntentFilter = new IntentFilter("com.music.BPraakSongs.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.music.BPraakSongs.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.music.BPraakSongs.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
			}
		}
	}

	/**
	 * Receivers are removed first so no result arrives during teardown. The cache is then saved if
	 * dirty, and the listeners are detached because the map may still sit in the static registry.
	 */
	@Override
	public void onDestroy() {
		
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		saveCurrentCache();
		
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		
		cacheMap = null;
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start intent is expected to carry one of the actions below; START and SET_ITEM only
		// keep the service started.
		String action = intent.getAction();
		
		if (action.equals("com.music.BPraakSongs.AudioCache.action.START")) {
		} else if (action.equals("com.music.BPraakSongs.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.music.BPraakSongs.extra.FILENAME");
			// An empty FILENAME falls back to currentFileName; if both are empty, saveCache does
			// nothing.
			if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			
			boolean onlyIfChanged = intent.getBooleanExtra("com.music.BPraakSongs.extra.ONLY_IF_CHANGED", false);
			
			if ((! onlyIfChanged) || hasChangedSinceSave()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.music.BPraakSongs.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.music.BPraakSongs.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			
			startLoading(fileName);
		} else if (action.equals("com.music.BPraakSongs.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.music.BPraakSongs.AudioCache.action.DOWNLOAD")) {
			String fromURI = intent.getStringExtra("com.music.BPraakSongs.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.music.BPraakSongs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.music.BPraakSongs.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.BPraakSongs.extra.AUTOPLAY_INTENT");
			
			download(fromURI, overwrite, autoplay, autoplayIntent);
			
		} else if (action.equals("com.music.BPraakSongs.AudioCache.action.DELETE")) {
			String fromURI = intent.getStringExtra("com.music.BPraakSongs.extra.FROM_URI");
			
			// The DELETE action passes its FROM_URI extra as the key to delete.
			delete(fromURI);
		}
		
	    // The system does not restart the service after killing it.
	    return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
	    super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	public final void setProgress(String fileName, int downloadProgress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fileName, downloadProgress);
		}
	}
	
	/**
	 * Progress and state are set on the map in one call, and nothing happens after onDestroy.
	 */
	public final void setProgressAndState(String fileName, int downloadProgress, CacheItem.DownloadState downloadState) {
		if (cacheMap != null) {
			cacheMap.setProgressAndState(fileName, downloadProgress, downloadState);
		}
	}
}
