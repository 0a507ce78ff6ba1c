/*
 * Marks a downloaded track in a cache file: it takes the map registered under
 * AUDIO_CACHE_FILENAME, or loads one from that file, records the KEY track's file name, sets it
 * cached and DOWNLOADED, and saves the whole map back. Results go out as SAVED or ERROR
 * broadcasts.
 */
package digi.music.chithra.offline.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Records a finished download (extras KEY and PATH) in a cache file (extra AUDIO_CACHE_FILENAME). */
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = "digi.music.chithra.offline.songs.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	private void broadcast(String result, Intent request) {
		Intent intent = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (request.getExtras() != null) intent.putExtras(request.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String path = intent.getStringExtra(PREFIX + "extra.PATH");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		try {
			if (map == null) {
				// With no file yet, the map starts empty and the save below creates the file.
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				try {
					map.load(this, filename);
				} catch (FileNotFoundException e) {
					// A new cache file is written below.
				}
			}
			// Only the file name is kept; AudioCacheMap.getDirectory supplies the folder when the
			// full path is rebuilt.
			map.setFilePath(key, new java.io.File(path).getName());
			map.setFlag(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			// The save runs after all three changes, so the file holds the entry with its name,
			// flag and state together.
			AudioCacheSaver.save(this, filename, map);
			broadcast("SAVED", intent);
		} catch (IOException e) {
			broadcast("ERROR", intent);
		}
	}
}
