/*
 * Runs a MediaMetadataRetriever on AsyncTask's background thread and passes the title, album,
 * artist and year to the listener on the main thread. Subclasses decide only how the retriever is
 * pointed at its source, by implementing setSource.
 */
package digi.music.chithra.offline.songs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Reads a track's tags off the main thread and hands them to its listener. */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, String[]> {
	public interface Listener {
		void onTrackInfo(String title, String album, String artist, String year);
	}

	private final Listener listener;

	protected TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	/** Points the retriever at the track. */
	protected abstract void setSource(MediaMetadataRetriever retriever, Params source) throws Exception;

	@Override
	protected String[] doInBackground(Params... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first parameter is used; any failure, including a bad source, gives four
			// nulls so that the listener is still called.
			setSource(retriever, sources[0]);
			return new String[]{retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
		} catch (Exception e) {
			return new String[4];
		} finally {
			try {
				// The retriever is released on both paths, and exceptions from the release are
				// ignored.
				retriever.release();
			} catch (Exception e) {
				// Nothing is left to free.
			}
		}
	}

	@Override
	protected void onPostExecute(String[] info) {
		// With a null listener the result is discarded after the background work.
		if (listener != null) listener.onTrackInfo(info[0], info[1], info[2], info[3]);
	}
}
