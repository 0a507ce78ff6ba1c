/*
 * Serializes the cache map registered under the FILENAME extra into the app-private file of that
 * name and broadcasts SAVED or ERROR. The static save method is the shared write path;
 * AudioCacheUpdater calls it directly after changing a map.
 */
package digi.music.chithra.offline.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes the cache map registered under a file name (extra FILENAME) to that file. */
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "digi.music.chithra.offline.songs.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	private void broadcast(String result, Intent request) {
		Intent intent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (request.getExtras() != null) intent.putExtras(request.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		try {
			// A missing registration goes down the same ERROR broadcast as a failed write.
			if (map == null) throw new IOException("No cache map " + filename);
			save(this, filename, map);
			broadcast("SAVED", intent);
		} catch (IOException e) {
			broadcast("ERROR", intent);
		}
	}

	/**
	 * MODE_PRIVATE replaces any earlier contents. Closing in the finally block flushes the
	 * buffered bytes, so the file is complete only once close has returned.
	 */
	static void save(android.content.Context context, String filename, AudioCacheMap map) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, MODE_PRIVATE)));
		try {
			map.write(out);
		} finally {
			out.close();
		}
	}
}
