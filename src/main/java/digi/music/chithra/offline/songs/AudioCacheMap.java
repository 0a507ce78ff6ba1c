package digi.music.chithra.offline.songs;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by track URI, at most maxSize of them; the eldest entry beyond that is dropped
 * and its file deleted.
 */
public class AudioCacheMap {
	public interface MapDeleteListener {
		void onDelete(String key, String cachePath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	StatusListener statusListener;
	MapDeleteListener deleteListener;
	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxSize, MapDeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= AudioCacheMap.this.maxSize) return false;
				if (eldest.getValue().cached) {
					File file = new File(getDirectory(), eldest.getValue().filename);
					boolean deleted = file.delete();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), file.getPath(), deleted);
					}
				}
				return true;
			}
		};
	}

	/** The folder the downloads go to. */
	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	void setState(String key, CacheItem.CacheState state) {
		synchronized (this) {
			entry(key).state = state;
		}
		if (statusListener != null) statusListener.setItemState(key, state);
	}

	synchronized void setFlag(String key, boolean cached) {
		entry(key).cached = cached;
	}

	synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	void setProgressState(String key, int progress, CacheItem.CacheState state) {
		setProgress(key, progress);
		setState(key, state);
	}

	/** Sets the playback position (ms) kept for the key. */
	synchronized void setPosition(String key, int position) {
		entry(key).position = position;
	}

	synchronized boolean isCached(String key) {
		return getItem(key).cached;
	}

	synchronized String getFileName(String key) {
		return getItem(key).filename;
	}

	synchronized void setFilePath(String key, String filename) {
		entry(key).filename = filename;
	}

	/** The full path of the key's file, or "" when it has none. */
	synchronized String getFilePath(String key) {
		String name = getFileName(key);
		return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
	}

	/** A file name for the key: its base name, prefixed with its hash so that names don't collide. */
	String createFileName(String key) {
		return Integer.toHexString(key.hashCode()) + "_" + AudioCacheService.getBaseName(key);
	}

	/** Adds the other map's entries that this one does not hold. */
	synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
				if (!items.containsKey(e.getKey())) items.put(e.getKey(), e.getValue());
			}
		}
	}

	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			out.writeUTF(e.getKey());
			out.writeUTF(e.getValue().filename);
			out.writeBoolean(e.getValue().cached);
			out.writeUTF(e.getValue().state.name());
		}
	}

	/** Reads the cache file into this map; FileNotFoundException when there is none. */
	void load(android.content.Context context, String filename) throws IOException {
		DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(context.openFileInput(filename)));
		try {
			read(in);
		} finally {
			in.close();
		}
	}

	private synchronized void read(DataInputStream in) throws IOException {
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = entry(in.readUTF());
			item.filename = in.readUTF();
			item.cached = in.readBoolean();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
		}
	}
}
