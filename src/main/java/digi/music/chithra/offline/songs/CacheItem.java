package digi.music.chithra.offline.songs;

/** The cache entry of one track URI: its downloaded file, whether that file is there, and its state. */
public class CacheItem {
	public enum CacheState {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR}

	private static final CacheItem EMPTY = new CacheItem();

	public boolean cached;
	/** The file's name in the cache directory. */
	public String filename = "";
	public CacheState state = CacheState.NONE;
	public int progress;
	/** The playback position in ms. */
	public int position;

	public static CacheItem empty() {
		return EMPTY;
	}
}
