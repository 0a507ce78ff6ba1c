/*
 * Fetches a Shoutcast server's status page on the background thread and hands the parsed
 * ShoutcastInfo to the listener on the main thread, never as null.
 */
package digi.music.chithra.offline.songs;

import android.net.Uri;

import java.io.IOException;

/** Reads a Shoutcast stream's status page off the main thread. */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
	public interface Listener {
		void onShoutcastInfo(ShoutcastInfo info);
	}

	private final Listener shoutcastListener;
	private ShoutcastInfo info;

	public ShoutcastInfoTask(Listener listener) {
		// Passes no tag listener, because results reach shoutcastListener through this class's own
		// onPostExecute.
		super(null);
		shoutcastListener = listener;
	}

	@Override
	protected void setSource(android.media.MediaMetadataRetriever retriever, String uri) {
	}

	@Override
	protected String[] doInBackground(String... uris) {
		Uri uri = Uri.parse(uris[0]);
		try {
			info = ShoutcastInfo.parse(HttpUtil.getString(uri.getScheme() + "://" + uri.getAuthority() + "/7.html"));
		} catch (IOException e) {
			info = null;
		}
		return new String[4];
	}

	@Override
	protected void onPostExecute(String[] unused) {
		// A null result is replaced by the shared empty instance.
		shoutcastListener.onShoutcastInfo(info != null ? info : ShoutcastInfo.empty());
	}
}
