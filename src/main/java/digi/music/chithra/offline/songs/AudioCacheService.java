package digi.music.chithra.offline.songs;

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

// Top-level controller for audio caching. Owns the active AudioCacheMap,
// coordinates the loader/saver/downloader/updater services, and exposes
// the public API for selecting a cache file, downloading, deleting and
// querying state.
public class AudioCacheService extends Service implements AudioCacheListener {
	final static String SHARED_PREFS_NAME = "AudioCacheService";
	final static String SHARED_PREFS_NOTFOUND_PREFIX = "notfound_";

	final static String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

	final static int DEFAULT_CACHE_SIZE = 1024;

	private int activeDownloads;
	/**
	 * This is null whenever no download is tracked.
	 */
	private Set<String> pendingDownloads;

	private long lastActivityTime;
	private long lastSaveTime;

	// Static registry of named AudioCacheMaps, shared across service instances.
	private static Map <String, AudioCacheMap> sCacheMaps;

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	LocalBroadcastManager broadcastManager;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private StatusListener statusListener;

	// Name of the cache file currently active.
	String activeKey = "";

	// Names of the cache files currently being saved or loaded.
	private String savingFile;
	private String loadingFile;
	// Name of cache file to load after currently loading/saving file.
	private String queuedLoad = "";

	// Receives per-file deletion results from the cache map.
	// Broadcasts DELETED on success, or an ERROR with a human-readable
	// message if the file couldn't be deleted.
	private AudioCacheMap.MapDeleteListener mapListener = new AudioCacheMap.MapDeleteListener() {
		@Override
		public void onDelete(String key, String cachePath, boolean success) {
			if (success) broadcastDeleted(key, cachePath);
			else broadcastErrorMessage (key,
					getString(R.string.unable_to_delete_file, cachePath));
		}
	};

	// The currently active cache map.
	AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE,mapListener);

	// Forwards per-key state changes to broadcasts + the API StatusListener
	// (if registered).
	private StatusListener mapStatusListener = new StatusListener() {
		@Override
		public void setItemState(String key, CacheItem.CacheState state) {
			// Every state change counts as activity, so it marks the map as unsaved.
			lastActivityTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("digi.music.chithra.offline.songs.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("digi.music.chithra.offline.songs.extra.STATUS",state.name());
			intent.putExtra("digi.music.chithra.offline.songs.extra.FILE",key);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null) statusListener.setItemState(key, state);
		}
	};

	static int getDefaultCacheSize () { return(DEFAULT_CACHE_SIZE); }

	// Register a cache map under the specified file name, or remove it if map is null.
	public static void registerCacheMap (String cacheFilename, AudioCacheMap map) {
		// Null or empty names are ignored, because ConcurrentHashMap rejects null keys and values.
		// The registry is created on first use.
		if (cacheFilename != null && cacheFilename.length() > 0) {
			if (sCacheMaps == null) sCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (sCacheMaps != null) {
				if (map != null) {
					sCacheMaps.put(cacheFilename, map);
				} else {
					sCacheMaps.remove(cacheFilename);
				}
			}
		}
	}

	public static AudioCacheMap getCacheMap (String cacheFilename) {
		// Returns null when the name is empty or nothing is registered under it.
		AudioCacheMap map = null;
		if (cacheFilename != null && cacheFilename.length() > 0) {
			if (sCacheMaps != null) {
				map = sCacheMaps.get(cacheFilename);
			}
		}
		return(map);
	}

	// Remember that the specified cache file was not found.
	private static void markNotFound (Context context, String cacheFilename) {
		if (cacheFilename != null && cacheFilename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// The key is the prefix plus the name, for example "notfound_" + "a" gives
					// "notfound_a". apply writes asynchronously.
					editor.putBoolean(SHARED_PREFS_NOTFOUND_PREFIX + cacheFilename, true);
					editor.apply();
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if ("digi.music.chithra.offline.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String cacheFilename = intent.getStringExtra("digi.music.chithra.offline.songs.extra.FILENAME");
				// Only the reply for the file currently being saved is handled. Replies for other
				// names leave savingFile and queuedLoad untouched.
				if (cacheFilename != null && cacheFilename.equals(savingFile)) {
					// lastSaveTime is set here so hasUnsavedChanges reports false until the next
					// state change.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("digi.music.chithra.offline.songs.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("digi.music.chithra.offline.songs.extra.FILENAME", cacheFilename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFile = "";
					// A load queued during the save starts only after the save has finished. The
					// same happens for a cancelled or failed save.
					if (queuedLoad != null && queuedLoad.length() > 0) {
						loadCache(queuedLoad);
						queuedLoad = "";
					}
				}

			} else if ("digi.music.chithra.offline.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String cacheFilename = intent.getStringExtra("digi.music.chithra.offline.songs.extra.FILENAME");
				if (cacheFilename != null && cacheFilename.equals(savingFile)) {
					broadcastCancelled(cacheFilename);
					savingFile = "";
					if (queuedLoad != null && queuedLoad.length() > 0) {
						loadCache(queuedLoad);
						queuedLoad = "";
					}
				}

			} else if ("digi.music.chithra.offline.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String cacheFilename = intent.getStringExtra("digi.music.chithra.offline.songs.extra.FILENAME");
				if (cacheFilename != null && cacheFilename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedLoad != null && queuedLoad.length() > 0) {
						loadCache(queuedLoad);
						queuedLoad = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if ("digi.music.chithra.offline.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent.getStringExtra("digi.music.chithra.offline.songs.extra.FILENAME");
				if (cacheFilename != null && cacheFilename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("digi.music.chithra.offline.songs.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// mergeCache has its own guard that only merges when activeKey != key.
						if (mergeCache(cacheFilename)) {
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(cacheFilename);
						}
					} else if (cacheFilename.equals(activeKey)) {
						// loadingFile is cleared only after this call. While it still names this
						// file, loadCache inside selectCacheFile does not start the loader again
						// for an unregistered map.
						selectCacheFile(cacheFilename, true);
						if (cacheFilename.equals(queuedLoad)) queuedLoad = "";
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(cacheFilename);
						loadingFile = "";
					}
				}

			} else if ("digi.music.chithra.offline.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String cacheFilename = intent.getStringExtra("digi.music.chithra.offline.songs.extra.FILENAME");
				if (cacheFilename != null && cacheFilename.equals(loadingFile)) {
					broadcastCancelled(cacheFilename);
					loadingFile = "";
				}

			} else if ("digi.music.chithra.offline.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String cacheFilename = intent.getStringExtra("digi.music.chithra.offline.songs.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("digi.music.chithra.offline.songs.extra.MERGE_AND_DELETE", false);
				// A merge load whose file is missing only records that fact. It never clears
				// loadingFile or reports an error, because merge loads are not tracked as the
				// current load.
				if (mergeAndDelete) {
					// Cache file doesn't exist; record it.
					markNotFound(AudioCacheService.this, cacheFilename);
				} else {
					if (cacheFilename != null && cacheFilename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}

			} else if ("digi.music.chithra.offline.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String cacheFilename = intent.getStringExtra("digi.music.chithra.offline.songs.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("digi.music.chithra.offline.songs.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are ignored.
				if (!mergeAndDelete && cacheFilename != null && cacheFilename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			// Only handle downloads that belong to the active cache file
			// or that are already in the active cache map.
			String action = intent.getAction();
			String cacheFile = intent.getStringExtra("digi.music.chithra.offline.songs.extra.AUDIO_CACHE_FILENAME");
			boolean isActive = (cacheFile != null && cacheFile.equals(activeKey));

			if ("digi.music.chithra.offline.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String cacheKey = intent.getStringExtra("digi.music.chithra.offline.songs.extra.FROM_URI");
				if (cacheKey != null && cacheKey.length() > 0) {
					// Events for another cache file are still handled if the key already exists in
					// the active map.
					if (isActive || cacheMap.contains(cacheKey)) {
						String filePath = intent.getStringExtra("digi.music.chithra.offline.songs.extra.TO_PATH");
						cacheMap.setState(cacheKey, CacheItem.CacheState.DOWNLOADING);
						addPendingDownload(cacheKey);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("digi.music.chithra.offline.songs.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("digi.music.chithra.offline.songs.extra.FROM_URI", cacheKey);
						downloadingIntent.putExtra("digi.music.chithra.offline.songs.extra.TO_PATH", filePath);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

			if ("digi.music.chithra.offline.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String cacheKey = intent.getStringExtra("digi.music.chithra.offline.songs.extra.FROM_URI");
				if (cacheKey != null && cacheKey.length() > 0) {
					if (isActive || cacheMap.contains(cacheKey)) {
						String filePath = intent.getStringExtra("digi.music.chithra.offline.songs.extra.TO_PATH");
						cacheMap.setFlag(cacheKey, true);
						cacheMap.setState(cacheKey, CacheItem.CacheState.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("digi.music.chithra.offline.songs.extra.AUTOPLAY", false);
						if (autoPlay) {
							PendingIntent pending = intent.getParcelableExtra("digi.music.chithra.offline.songs.extra.AUTOPLAY_INTENT");
							if (pending != null) {
								try {
									// A cancelled auto-play intent is ignored, and the download is
									// still recorded.
									pending.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}
						// Only release the foreground download
						// counter when this broadcast corresponds to
						// an active cache file or a tracked pending
						// download.
						boolean ownedDownload = !isActive && !isPending(cacheKey);
						removePendingDownload(cacheKey);
						broadcastDownloaded(cacheKey, filePath);
						if (!ownedDownload) {
							finishDownload();
						}
					}
					// The download belonged to a cache file that is no longer active.
					// AudioCacheUpdater records the result in that file instead of the in-memory
					// map.
					if (!isActive) {
						String filePath = intent.getStringExtra("digi.music.chithra.offline.songs.extra.TO_PATH");
						startUpdater(cacheFile,cacheKey,filePath,intent);
					}
				}

			} else if ("digi.music.chithra.offline.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String cacheKey = intent.getStringExtra("digi.music.chithra.offline.songs.extra.FROM_URI");
				if (cacheKey != null && cacheKey.length() > 0) {
					if (isActive || cacheMap.contains(cacheKey)) {
						long progressBytes = intent.getLongExtra("digi.music.chithra.offline.songs.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("digi.music.chithra.offline.songs.extra.TOTAL_BYTES", 0L);
						String filePath = intent.getStringExtra("digi.music.chithra.offline.songs.extra.TO_PATH");
						String fileName = filePath != null ? getBaseName(filePath) : "";
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}

			} else if ("digi.music.chithra.offline.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String cacheKey = intent.getStringExtra("digi.music.chithra.offline.songs.extra.FROM_URI");
				if (cacheKey != null && cacheKey.length() > 0) {
					if (isActive || cacheMap.contains(cacheKey)) {
						cacheMap.setState(cacheKey, CacheItem.CacheState.CANCELLED);
						// The counter is released only for downloads this service started or
						// tracks, so stray broadcasts cannot stop the foreground early.
						if (isActive || isPending(cacheKey)) {
							removePendingDownload(cacheKey);
							finishDownload();
						}
					}
				}

			} else if ("digi.music.chithra.offline.songs.FileDownloader.broadcast.ERROR".equals(action)) {
				String cacheKey = intent.getStringExtra("digi.music.chithra.offline.songs.extra.FROM_URI");
				if (cacheKey != null && cacheKey.length() > 0) {
					if (isActive || cacheMap.contains(cacheKey)) {
						cacheMap.setState(cacheKey, CacheItem.CacheState.ERROR);
						String error = intent.getStringExtra("digi.music.chithra.offline.songs.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							broadcastErrorMessage(cacheKey, error);
						} else {
							broadcastError();
						}
						if (isActive || isPending(cacheKey)) {
							removePendingDownload(cacheKey);
							finishDownload();
						}
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("digi.music.chithra.offline.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String cacheKey = intent.getStringExtra("digi.music.chithra.offline.songs.extra.KEY");
				if (cacheKey != null && cacheKey.length() > 0) {
					String cachePath = intent.getStringExtra("digi.music.chithra.offline.songs.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("digi.music.chithra.offline.songs.extra.AUTOPLAY", false);
					if (autoPlay) {
						PendingIntent pending = intent.getParcelableExtra("digi.music.chithra.offline.songs.extra.AUTOPLAY_INTENT");
						if (pending != null) {
							try {
								pending.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}
					// Only release the foreground slot for downloads
					// this service is tracking.
					if (isPending(cacheKey)) {
						removePendingDownload(cacheKey);
						broadcastDownloaded(cacheKey, cachePath);
						finishDownload();
					} else {
						broadcastDownloaded(cacheKey, cachePath);
					}
				}

			} else if ("digi.music.chithra.offline.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String cacheKey = intent.getStringExtra("digi.music.chithra.offline.songs.extra.KEY");
				if (cacheKey != null && cacheKey.length() > 0) {
					if (isPending(cacheKey)) {
						removePendingDownload(cacheKey);
						finishDownload();
					}
				}

			} else if ("digi.music.chithra.offline.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String cacheKey = intent.getStringExtra("digi.music.chithra.offline.songs.extra.KEY");
				if (cacheKey != null && cacheKey.length() > 0) {
					if (isPending(cacheKey)) {
						removePendingDownload(cacheKey);
						finishDownload();
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind (Intent intent) {
		return(new ServiceBinder<AudioCacheService>(this));
	}

	@Override
	public void onCreate () {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only on Android O and later. The channel is kept quiet: low
		// importance, no badge, no lights, no vibration, and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_CHANNEL_ID,getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Keep an existing cache map unless it's missing or the empty placeholder.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE,mapListener);
		}
		// The listener is attached even when an existing map is kept, so its state changes are
		// broadcast.
		cacheMap.statusListener = mapStatusListener;

		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("digi.music.chithra.offline.songs.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("digi.music.chithra.offline.songs.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("digi.music.chithra.offline.songs.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("digi.music.chithra.offline.songs.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("digi.music.chithra.offline.songs.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver,downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("digi.music.chithra.offline.songs.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("digi.music.chithra.offline.songs.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("digi.music.chithra.offline.songs.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver,saverFilter);
				// Resetting savingFile to "" keeps a stale name from blocking a new save of the
				// same file in startSaver.
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("digi.music.chithra.offline.songs.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("digi.music.chithra.offline.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("digi.music.chithra.offline.songs.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("digi.music.chithra.offline.songs.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver,loaderFilter);
				// Resetting loadingFile to "" keeps a stale name from blocking a new load of the
				// same file in loadCache.
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("digi.music.chithra.offline.songs.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("digi.music.chithra.offline.songs.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("digi.music.chithra.offline.songs.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver,updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy () {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This must run before cacheMap is set to null, because startSaver needs the map. The
		// receivers are already unregistered, so this instance never sees the saver's reply.
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Any action besides START that matches none of the branches below is ignored.
		String action = intent.getAction();

		if (!action.equals("digi.music.chithra.offline.songs.AudioCache.action.START")) {

			if (action.equals("digi.music.chithra.offline.songs.AudioCache.action.SAVE_CACHE")) {
				String cacheFilename = intent.getStringExtra("digi.music.chithra.offline.songs.extra.FILENAME");
				// An empty FILENAME falls back to the active file. If both are empty, startSaver
				// does nothing.
				if ((cacheFilename == null || cacheFilename.length() == 0) && activeKey != null && activeKey.length() > 0) {
					cacheFilename = activeKey;
				}
				boolean onlyIfChanged = intent.getBooleanExtra ("digi.music.chithra.offline.songs.extra.ONLY_IF_CHANGED",false);
				// With ONLY_IF_CHANGED, the save is skipped unless something changed since the
				// last save.
				if (!onlyIfChanged || hasUnsavedChanges()) saveCache(cacheFilename);

			} else if (action.equals("digi.music.chithra.offline.songs.AudioCache.action.LOAD_CACHE")) {
				String cacheFilename = intent.getStringExtra("digi.music.chithra.offline.songs.extra.FILENAME");
				if ((cacheFilename == null || cacheFilename.length() == 0) && activeKey != null && activeKey.length() > 0) {
					cacheFilename = activeKey;
				}
				loadCache(cacheFilename);

			} else if (action.equals("digi.music.chithra.offline.songs.AudioCache.action.SET_ITEM")) {
				// Nothing to do.

			} else if (action.equals("digi.music.chithra.offline.songs.AudioCache.action.DOWNLOAD")) {
				String fromUri = intent.getStringExtra("digi.music.chithra.offline.songs.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra ("digi.music.chithra.offline.songs.extra.OVERWRITE", false);
				boolean autoPlay = intent.getBooleanExtra ("digi.music.chithra.offline.songs.extra.AUTOPLAY", false);
				PendingIntent pending = intent.getParcelableExtra("digi.music.chithra.offline.songs.extra.AUTOPLAY_INTENT");
				downloadFile(fromUri,overwrite,autoPlay,pending);

			} else if (action.equals("digi.music.chithra.offline.songs.AudioCache.action.DELETE")) {
				String cacheFile = intent.getStringExtra("digi.music.chithra.offline.songs.extra.FROM_URI");
				deleteCached(cacheFile);
			}
		}
		// The system does not recreate this service after killing it.
		return (START_NOT_STICKY);
	}

	@Override
	public boolean onUnbind (Intent intent) {
		// Returning true means onRebind is called when clients bind again.
		return(true);
	}

	@Override
	public void onLowMemory () {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	final void broadcastError () {
		Intent intent = new Intent();
		intent.setAction("digi.music.chithra.offline.songs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("digi.music.chithra.offline.songs.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	public final void setItemFlag (String cachedFile, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setFlag(cachedFile, flag);
		}
	}

	public final void setItemProgress (String fromUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	public final void setItemProgressState (String fromUri, int progress, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setProgressState(fromUri, progress, state);
		}
	}

	public final void setItemPosition (String fromUri, int position) {
		if (cacheMap != null) {
			cacheMap.setPosition(fromUri, position);
		}
	}

	public final void setItemState (String fromUri, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setState(fromUri, state);
		}
	}

	final void broadcastCancelled (String cacheFilename) {
		Intent intent = new Intent();
		intent.setAction("digi.music.chithra.offline.songs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("digi.music.chithra.offline.songs.extra.FILENAME", cacheFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/** The specified URI has been downloaded to the specified path. */
	final void broadcastDownloaded (String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("digi.music.chithra.offline.songs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("digi.music.chithra.offline.songs.extra.FROM_URI", fromUri);
		intent.putExtra("digi.music.chithra.offline.songs.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted (String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("digi.music.chithra.offline.songs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("digi.music.chithra.offline.songs.extra.FROM_URI", fromUri);
		intent.putExtra("digi.music.chithra.offline.songs.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage (String fromUri, String error) {
		Intent intent = new Intent();
		intent.setAction("digi.music.chithra.offline.songs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("digi.music.chithra.offline.songs.extra.ERROR_MESSAGE",error);
		intent.putExtra("digi.music.chithra.offline.songs.extra.FILE",fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Start a download for the specified cache entry.
	 * If the entry is already flagged as cached, its file exists and overwrite is false,
	 * ALREADY_IN_CACHE is broadcast instead of downloading it again.
	 * @param cacheKey Remote URL or path to cache.
	 * @param overwrite Download the entry again even if it's already cached?
	 * @param autoPlay Play the file when the download has completed?
	 * @param autoPlayIntent Intent to send for auto play, or null.
	 * @return true if the download was started or already pending, or the file is already cached; otherwise false.
	 */
	public final boolean downloadFile (String cacheKey, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		// If this download is already running, do not start it again.
		if (isPending(cacheKey)) return (true);

		// Inform the user about a download in progress.
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		startDownloadForeground(notification);

		if (cacheMap != null && cacheKey != null && cacheKey.length() > 0) {
			// An entry flagged as cached whose file has gone missing falls through and is
			// downloaded again.
			if (!overwrite && cacheMap.isCached(cacheKey)) {
				// The file is already cached and available on this device.
				String filePath = cacheMap.getFilePath(cacheKey);
				File file = new File(filePath);
				if (file.exists()) {
					cacheMap.setState(cacheKey, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(cacheKey, filePath);
					finishDownload();
					return(true);
				}
			}
			// If online, start the download.
			if (ConnectivityChecker.isOnline()) {
				cacheMap.setState(cacheKey, CacheItem.CacheState.QUEUED);
				File cacheDir = new File(cacheMap.getDirectory());
				cacheDir.mkdirs();
				String filename = cacheMap.createFileName(cacheKey);
				// The generated path must be stored before it is read back for TO_PATH below.
				cacheMap.setFilePath(cacheKey, filename);
				Intent downloadIntent = new Intent(this,FileDownloader.class);
				downloadIntent.putExtra ("digi.music.chithra.offline.songs.extra.FROM_URI", cacheKey);
				downloadIntent.putExtra ("digi.music.chithra.offline.songs.extra.TO_PATH", cacheMap.getFilePath(cacheKey));
				downloadIntent.putExtra ("digi.music.chithra.offline.songs.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra ("digi.music.chithra.offline.songs.extra.AUTOPLAY", autoPlay);
				// The downloader echoes this name back as AUDIO_CACHE_FILENAME.
				// FileDownloaderReceiver compares it with activeKey at that time, so a switch of
				// the active file during a download changes how the result is recorded.
				downloadIntent.putExtra ("digi.music.chithra.offline.songs.extra.AUDIO_CACHE_FILENAME",activeKey);
				downloadIntent.putExtra ("digi.music.chithra.offline.songs.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null) {
					downloadIntent.putExtra("digi.music.chithra.offline.songs.extra.AUTOPLAY_INTENT",autoPlayIntent);
				}
				downloadIntent.putExtra ("digi.music.chithra.offline.songs.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("digi.music.chithra.offline.songs.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);
				startService(downloadIntent);
				// The key is tracked only after the downloader service has been asked to start.
				// Later requests for the same key return early.
				addPendingDownload(cacheKey);
				return(true);
			}
		}
		finishDownload();
		return(false);
	}

	/** Is a download pending for the specified item? */
	final boolean isPending (String key) {
		return(pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	/**
	 * Start a download for the specified cache entry.
	 * If the specified cacheKey is already cached, or is already being downloaded,
	 * it will not be downloaded again.
	 * @param cacheKey Remote URL or path to cache.
	 * @return true if the download was started or already pending, or the file is already cached; otherwise false.
	 */
	public final boolean download (String cacheKey) {
		return(downloadFile(cacheKey,false,false,null));
	}

	/** Delete the local file cache for the specified entry. */
	public final boolean deleteCached (final String cacheKey) {
		boolean deleted = false;

		if (cacheMap != null && cacheKey != null && cacheKey.length() > 0) {
			// Deletion only goes ahead while online. Offline, the entry is left as it is and false
			// is returned.
			if (ConnectivityChecker.isOnline()) {
				if (cacheMap.isCached(cacheKey)) {
					final String filePath = cacheMap.getFilePath(cacheKey);
					if (filePath != null && filePath.length() > 0) {
						File file = new File(filePath);
						if (file.exists()) {
							DeleteTask.DeleteCallback callback = new DeleteTask.DeleteCallback() {
								@Override
								public void onDeleteResult(boolean success) {
									if (success) {
										cacheMap.setFlag(cacheKey, false);
										cacheMap.setState(cacheKey, CacheItem.CacheState.READY);
										broadcastDeleted(cacheKey, filePath);
									} else {
										broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, filePath));
									}
								}
							};
							DeleteTask task = new DeleteTask(callback);
							task.execute(filePath);
						} else {
							// The file is already gone, so the entry is reset without starting a
							// task.
							cacheMap.setFlag(cacheKey, false);
							cacheMap.setState(cacheKey, CacheItem.CacheState.READY);
						}
					}
					// True means the entry was cached and handling has started. The actual file
					// deletion is reported later through DELETED or ERROR.
					deleted = true;
				}
			}
		}

		return(deleted);
	}

	/** Get the item for the specified entry from the currently active cache map. */
	public final CacheItem getCacheItem (String cacheFileName) {
		CacheItem entry;
		if (cacheMap != null) {
			entry = cacheMap.getItem(cacheFileName);
		} else {
			entry = CacheItem.empty();
		}
		return (entry);
	}

	/** Is the specified entry available in the local cache map? */
	public final boolean hasItem (String cacheFileName) {
		boolean found = false;
		if (cacheMap != null) {
			found = cacheMap.contains(cacheFileName);
		}
		return(found);
	}

	/**
	 * Is the specified entry available in the local cache map, and flagged as cached?
	 * This API simply looks at the flag in the cache map.
	 */
	public final boolean isFileCached (String cacheFileName) {
		boolean cached = false;
		if (cacheMap != null) {
			cached = cacheMap.isCached(cacheFileName);
		}
		return(cached);
	}

	/** Get the local file path for the specified cache entry, from the currently active cache map. */
	public final String getCacheFilePath (String fromUri) {
		String path = "";
		if (cacheMap != null) {
			path = cacheMap.getFilePath(fromUri);
		}
		return(path);
	}

	/** Get the local file name for the specified cache entry, from the currently active cache map. */
	public final String getCacheFileName (String fromUri) {
		String name = "";
		if (cacheMap != null) {
			name = cacheMap.getFileName(fromUri);
		}
		return(name);
	}

	/** Get the local directory for the currently active cache map. */
	public final String getCacheDirectory () {
		String dir = "";
		if (cacheMap != null) {
			dir = cacheMap.getDirectory();
		}
		return(dir);
	}

	/** Save the active cache map to the specified file. */
	final void saveCache (String cacheFilename) {
		startSaver(cacheFilename,cacheMap);
	}

	/** Start saving the specified cache map to the specified file, unless that file is already being saved. */
	private void startSaver (String cacheFilename, AudioCacheMap map) {
		// The map is registered under the file name because the saver intent carries only the
		// name. A save of the file already being saved is skipped.
		if (cacheFilename != null && cacheFilename.length() > 0 && map != null && !cacheFilename.equals(savingFile)) {
			Intent intent = new Intent(this,AudioCacheSaver.class);
			registerCacheMap(cacheFilename,map);
			intent.putExtra("digi.music.chithra.offline.songs.extra.FILENAME",cacheFilename);
			savingFile = cacheFilename;
			// On Android O and later, a service started this way must call startForeground soon
			// after it starts.
			ContextCompat.startForegroundService(this,intent);
		}
	}

	/** Load the specified file into a cache map, unless it's already being loaded. */
	final void loadCache (String cacheFilename) {
		if (cacheFilename != null && cacheFilename.length() > 0) {
			// A request for the file already loading is ignored. The name is also cleared from
			// queuedLoad so it cannot be loaded twice.
			if (!cacheFilename.equals(loadingFile)) {
				Intent intent = new Intent(this,AudioCacheLoader.class);
				intent.putExtra("digi.music.chithra.offline.songs.extra.FILENAME",cacheFilename);
				loadingFile = cacheFilename;
				startService(intent);
				if (cacheFilename.equals(queuedLoad)) queuedLoad = "";
			}
		}
	}

	/**
	 * Make the cache map of the specified file active, loading it if it isn't registered yet.
	 * @param mergeExisting Merge existing data from memory into the selected cache map?
	 */
	final void selectCacheFile (String cacheFilename, boolean mergeExisting) {
		// An unregistered file gets a fresh empty map that becomes active right away while its
		// contents load. activeKey is set in both branches.
		AudioCacheMap cacheMapLoaded = getCacheMap(cacheFilename);
		if (cacheMapLoaded == null) {
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE,mapListener);
			cacheMap.statusListener = mapStatusListener;
			registerCacheMap(cacheFilename,cacheMap);
			loadCache(cacheFilename);
		} else {
			cacheMapLoaded.deleteListener = mapListener;
			cacheMapLoaded.statusListener = mapStatusListener;
			// In-memory entries are merged only into a different map, never into the map itself.
			if (mergeExisting && cacheMap != null && cacheMapLoaded != cacheMap) {
				cacheMapLoaded.mergeFrom(cacheMap);
			}
			cacheMap = cacheMapLoaded;
		}
		activeKey = cacheFilename;
	}

	/** The specified cache map has been loaded from file. */
	final void broadcastLoaded (String cacheFilename) {
		Intent intent = new Intent();
		intent.setAction("digi.music.chithra.offline.songs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("digi.music.chithra.offline.songs.extra.FILENAME", cacheFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/** The specified cache file is already available in the local cache map and the file is available on this device. */
	private void broadcastAlreadyInCache (String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("digi.music.chithra.offline.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("digi.music.chithra.offline.songs.extra.FROM_URI", fromUri);
		intent.putExtra("digi.music.chithra.offline.songs.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Does the active instance of cacheMap really have any unsaved changes?
	 * Uses local timestamps to determine if the map has changed.
	 * @return true if the cache map has changes not yet written to file; otherwise false.
	 */
	private boolean hasUnsavedChanges () {
		// An example: if activity happened at 5000 ms and the last save at 4000 ms, this returns
		// true. After a SAVED reply at 6000 ms it returns false until another setItemState or load
		// updates lastActivityTime.
		boolean unsavedChanges = (lastActivityTime > lastSaveTime);
		return(unsavedChanges);
	}

	/** If there are unsaved activities, save the active cache file. */
	private void saveIfChanged () {
		if (hasUnsavedChanges()) {
			System.currentTimeMillis();
			startSaver(activeKey,cacheMap);
		}
	}

	/**
	 * Merge the active cache map into the loaded cache map of the specified file,
	 * make the merged map active and delete the specified file.
	 */
	private boolean mergeCache (String cacheFilename) {
		boolean mergeStarted = false;
		// Only a file other than the active one can be merged. It returns false for the active
		// file or a file whose map is not registered.
		if (cacheFilename != null && cacheFilename.length() > 0 && !cacheFilename.equals(activeKey)) {
			AudioCacheMap cacheMapLoaded = AudioCacheService.getCacheMap(cacheFilename);
			if (cacheMapLoaded != null) {
				// Attach the loaded map to this service.
				cacheMapLoaded.deleteListener = mapListener;
				cacheMapLoaded.statusListener = mapStatusListener;
				if (cacheMapLoaded != cacheMap && cacheMap != null) {
					cacheMapLoaded.mergeFrom(cacheMap);
				}
				cacheMap = cacheMapLoaded;
				// After the merge, the active file name maps to the merged data.
				registerCacheMap(activeKey,cacheMap);

				// getFileStreamPath resolves the name inside the app's private files directory.
				// Deletion is asynchronous and its result is ignored.
				File file = getFileStreamPath(cacheFilename);
				String cacheFileStreamPath = file.getAbsolutePath();
				if (file.exists()) {
					DeleteTask.DeleteCallback callback = new DeleteTask.DeleteCallback() {
						@Override
						public void onDeleteResult(boolean success) {
							// Nothing to do after the merged file is deleted.
						}
					};
					DeleteTask task = new DeleteTask(callback);
					task.execute(cacheFileStreamPath);
				}

				// The merged file is marked not found and dropped from the registry, so it is not
				// loaded or merged again.
				markNotFound(this,cacheFilename);
				if (cacheFilename != null && cacheFilename.length() > 0 && sCacheMaps != null) {
					sCacheMaps.remove(cacheFilename);
				}

				mergeStarted = true;
			}
		}
		return(mergeStarted);
	}

	/** Create a notification builder, only if one does not already exist.  */
	private NotificationCompat.Builder getNotificationBuilder () {
		if (notificationBuilder == null) {
			// The builder is created once and reused. Each caller overwrites only the fields it
			// changes.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),AUDIO_CACHE_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return(notificationBuilder);
	}

	/** Start this service in the foreground to notify the user about an ongoing download.  */
	private void startDownloadForeground (Notification notification) {
		// Each call must be matched by a finishDownload call, or the service stays in the
		// foreground.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/** Record a finished download in the specified cache file, using AudioCacheUpdater.  */
	private void startUpdater (String activeKey, String fromUri, String toPath, Intent intent) {
		// The activeKey parameter is the echoed cache file name, not the field. Any null or empty
		// argument means nothing is started.
		if (activeKey != null && !activeKey.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
			Intent updater = new Intent("digi.music.chithra.offline.songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if (intent != null) {
				// The original extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT reach the
				// updater. The explicit puts that follow overwrite any copied values with the same
				// names.
				updater.putExtras(intent.getExtras());
			}
			updater.putExtra ("digi.music.chithra.offline.songs.extra.AUDIO_CACHE_FILENAME",activeKey);
			updater.putExtra ("digi.music.chithra.offline.songs.extra.KEY",fromUri);
			updater.putExtra ("digi.music.chithra.offline.songs.extra.PATH", toPath);
			ContextCompat.startForegroundService(this,updater);
		}
	}

	/** A download has finished: decrement the active counter; when none are left, save changes and leave the foreground. */
	private void finishDownload () {
		activeDownloads--;
		// The counter is clamped at 0, so extra finishes cannot push it negative. When it falls
		// from 1 to 0, changes are saved and the foreground notification is removed.
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	private void addPendingDownload (String key) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}

	void removePendingDownload (String key) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(key);
			// The set is dropped when it becomes empty. isPending treats null as "nothing
			// pending".
			if (pendingDownloads.isEmpty()) pendingDownloads = null;
		}
	}

	// Extract the file name after the last '/' or '\\'.
	static String getBaseName(String uri) {
		// Null gives "". A string without separators is returned unchanged.
		if (uri == null) return("");
		int slash = uri.lastIndexOf('/');
		// The backslash is used only when the string has no '/'. For example, "music/song.mp3"
		// gives "song.mp3", and "x\\y.mp3" gives "y.mp3".
		if (slash < 0) slash = uri.lastIndexOf('\\');
		if (slash >= 0) {
			uri = uri.substring(slash + 1);
		}
		return(uri);
	}
}
