/*
 * Passes the URI and an empty header map to MediaMetadataRetriever so that TrackInfoTask can read
 * a remote track's title, album, artist and year.
 */
package digi.music.chithra.offline.songs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track. */
public class TrackInfoDownloadTask extends TrackInfoTask<String> {
	public TrackInfoDownloadTask(Listener listener) {
		super(listener);
	}

	@Override
	protected void setSource(MediaMetadataRetriever retriever, String uri) {
		retriever.setDataSource(uri, new HashMap<String, String>());
	}
}
