/*
 * Handles each intent on the IntentService worker thread. It copies the track, from the app's
 * assets or from its URL, into the public Alarms, Notifications or Ringtones folder and sets that
 * file as the default sound of the requested type. It then reports the outcome with a local
 * broadcast that carries the type.
 */
package digi.music.chithra.offline.songs;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to shared storage and makes it the default ringtone, notification or alarm
 * sound (extra RINGTONE_TYPE, a RingtoneManager type); broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefixes every extra and action name that this service reads or broadcasts.
	 */
	private static final String PREFIX = "digi.music.chithra.offline.songs.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// The result starts as ERROR and is switched only after every step has succeeded, so any
		// exception yields the ERROR action with its message.
		Intent result = new Intent(PREFIX + "ERROR");
		try {
			// Alarm and notification types get their own folders; every other type uses Ringtones.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			// The file is named after the track's base name, so two tracks with the same base name
			// write to the same file.
			File dest = new File(Environment.getExternalStoragePublicDirectory(directory),
					AudioCacheService.getBaseName(item.uri));
			dest.getParentFile().mkdirs();
			// Asset tracks are opened relative to the folder extra when one is given, so folder a
			// and uri b.mp3 open a/b.mp3.
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream();
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			} finally {
				out.close();
				in.close();
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(dest));
			result.setAction(PREFIX + "RINGTONE_SET");
		} catch (IOException | RuntimeException e) {
			result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		// The DEFAULT category and the type are added for both outcomes, so receivers can tell
		// which sound the result is about.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(PREFIX + "RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
