package digi.music.chithra.offline.songs;

/** Hears the state changes of cache entries. */
public interface StatusListener {
	void setItemState(String key, CacheItem.CacheState state);
}
