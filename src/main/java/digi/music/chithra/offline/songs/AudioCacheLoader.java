/*
 * Builds a fresh cache map, fills it from the app-private file named by the FILENAME extra and,
 * once that succeeds, registers it with AudioCacheService under the same name. Each outcome is
 * announced as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package digi.music.chithra.offline.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads a cache file (extra FILENAME) into a cache map and registers it under that name. */
public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "digi.music.chithra.offline.songs.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * The request's extras are copied into the broadcast so a receiver can tell which file the
	 * result belongs to.
	 */
	private void broadcast(String result, Intent request) {
		Intent intent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (request.getExtras() != null) intent.putExtras(request.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		// The map is registered only after load returns, so a failed read never replaces a
		// registered map.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try {
			map.load(this, filename);
			AudioCacheService.registerCacheMap(filename, map);
			broadcast("LOADED", intent);
		} catch (FileNotFoundException e) {
			broadcast("FILE_NOT_FOUND", intent);
		} catch (IOException | IllegalArgumentException e) {
			broadcast("ERROR", intent);
		}
	}
}
