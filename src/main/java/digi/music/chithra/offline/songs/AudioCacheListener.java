package digi.music.chithra.offline.songs;

/** Takes the changes of cache entries reported while downloading. */
public interface AudioCacheListener {
	void setItemFlag(String cachedFile, boolean flag);

	void setItemProgress(String fromUri, int progress);

	void setItemProgressState(String fromUri, int progress, CacheItem.CacheState state);

	void setItemState(String fromUri, CacheItem.CacheState state);
}
