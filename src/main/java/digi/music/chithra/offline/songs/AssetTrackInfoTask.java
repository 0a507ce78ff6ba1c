package digi.music.chithra.offline.songs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a track shipped in the app's assets. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetTrackInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws Exception {
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} finally {
			fd.close();
		}
	}
}
