/*
 * Holds an ordered track list with a current index, a playing order and repeat and shuffle modes,
 * and steps through it with next and previous. PlaylistExpander builds a Playlist from parallel
 * arrays of track files, titles, descriptions and types, fetching remote playlist entries over
 * HTTP and turning their URL lines into tracks. PlaylistFile saves a Playlist as JSON in the app's
 * private files and reads it back, redrawing the shuffle order on load because that order is not
 * stored. Both nested classes expose a volatile state that another thread can set to CANCELLED to
 * stop a running build or read.
 */
package digi.music.chithra.offline.songs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** An ordered list of tracks with its current track, shuffle order and repeat mode. */
public class Playlist {
	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum CreationMode {AUTOMATIC, MANUAL}

	/** MANUAL: the user asked for the next track; AUTOMATIC: the current track ended. */
	public enum AdvanceType {MANUAL, AUTOMATIC}

	/** The asset folder of this app's tracks. */
	static final String ASSET_FOLDER = "Audioplayer_1585485670_7451a0ed93";

	public String id;
	public String type;
	public String name;
	public String title;
	public String description;
	public String trackType;
	public String folder = ASSET_FOLDER;
	public String ownerClassName;
	public long createdAt;
	public CreationMode creationMode = CreationMode.AUTOMATIC;
	public PlaylistExpander.Source source = PlaylistExpander.Source.RESOURCES;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	public List<AudioItem> items = new ArrayList<AudioItem>();
	/** Item indexes in playing order. */
	public List<Integer> shuffleOrder = new ArrayList<Integer>();
	/**
	 * Index into items, or -1 for none; setCurrentIndex stores -1 for any out-of-range value,
	 * while next and previous store an index taken from the playing order.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	/** The playlist read by a {@link PlaylistFile}. */
	Playlist(PlaylistFile file, Context context) {
		// Copies the playlist the file loaded, so file.playlist must be non-null because the copy
		// reads its fields.
		this(file.playlist);
	}

	/**
	 * Copies every field but state, which stays Stopped; both lists go into new ArrayLists so list
	 * changes on the copy do not reach the source, though the AudioItem objects are shared.
	 */
	private Playlist(Playlist other) {
		id = other.id;
		type = other.type;
		name = other.name;
		title = other.title;
		description = other.description;
		trackType = other.trackType;
		folder = other.folder;
		ownerClassName = other.ownerClassName;
		createdAt = other.createdAt;
		creationMode = other.creationMode;
		source = other.source;
		repeatMode = other.repeatMode;
		shuffleMode = other.shuffleMode;
		items = new ArrayList<AudioItem>(other.items);
		shuffleOrder = new ArrayList<Integer>(other.shuffleOrder);
		currentIndex = other.currentIndex;
	}

	/** Whether the app's tracks include a remote playlist that must be expanded into tracks. */
	static boolean isExpandable(Context context) {
		// True as soon as any configured track type parses to PLAYLIST; an empty array gives
		// false.
		for (String type : context.getResources().getStringArray(R.array.Audioplayer_1585485670_7451a0ed93_track_types)) {
			if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) return true;
		}
		return false;
	}

	/** Checks nothing; kept for the callers that validate the service's list before comparing. */
	static void validate() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// With nothing current, an index of -1 equals currentIndex but fails isValidIndex, so the
		// result is false.
		return index == currentIndex && isValidIndex(index);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Out-of-range values, including positions past a list that has shrunk, clear the
		// selection to -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Same list of tracks under the same id. */
	public boolean isSameAs(Playlist other) {
		// Identity short-circuits; otherwise the ids must match null-safely and the item lists
		// must be equal element by element, in the same order, by AudioItem.equals.
		return other != null && (other == this
				|| (ObjectUtils.equal(id, other.id) && items.equals(other.items)));
	}

	/** Draws a new playing order. */
	public void shuffle() {
		// Builds the identity order 0..size-1 and shuffles it, so three items may give [2, 0, 1];
		// after items change it must be redrawn, or order() ignores it because the sizes differ.
		shuffleOrder = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) shuffleOrder.add(i);
		Collections.shuffle(shuffleOrder, new Random());
	}

	private List<Integer> order() {
		// The stored shuffle order is used only in SHUFFLE mode and only while its size matches
		// items; otherwise a fresh sequential order 0..size-1 is used, so a stale shuffle after
		// adding a track falls back to list order.
		if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.size() == items.size()) return shuffleOrder;
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) order.add(i);
		return order;
	}

	/**
	 * Moves to the next track and returns its index, or -1 at the end of a list that does not
	 * repeat. A track that ends while repeating one track is played again.
	 */
	public int next(AdvanceType advanceType) {
		// An empty list returns -1 and leaves currentIndex unchanged.
		if (items.isEmpty()) return -1;
		// Repeat-one holds only for automatic advances with a current track; a manual next still
		// moves on.
		if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
			return currentIndex;
		}
		List<Integer> order = order();
		// indexOf gives -1 when nothing is current, so position 0 starts at the first entry of the
		// order; with three sequential items and currentIndex 2, position is 3, past the end.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			// At the end, an automatic advance with repeat OFF returns -1 and leaves currentIndex
			// on the last track; a manual advance, or repeat ALL_TRACKS, wraps to the first entry
			// of the order.
			if (repeatMode == RepeatMode.OFF && advanceType == AdvanceType.AUTOMATIC) return -1;
			position = 0;
		}
		currentIndex = order.get(position);
		return currentIndex;
	}

	/** Moves to the previous track, from the first to the last, and returns its index. */
	public int previous() {
		if (items.isEmpty()) return -1;
		List<Integer> order = order();
		// From the first entry, or with nothing current (indexOf -1 gives -2), position is
		// negative and wraps to the last entry of the order.
		int position = order.indexOf(currentIndex) - 1;
		currentIndex = order.get(position < 0 ? order.size() - 1 : position);
		return currentIndex;
	}

	/** Builds a playlist from the app's track arrays. */
	public static class PlaylistExpander {
		public enum Source {RESOURCES}

		public enum ExpandState {QUEUED, RUNNING, DONE, CANCELLED}

		public String id;
		public String type;
		public String title;
		public String description;
		public String trackType;
		public long createdAt = System.currentTimeMillis();
		public Source source = Source.RESOURCES;
		public CreationMode creationMode = CreationMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		/**
		 * Volatile so that cancel() called from another thread is seen by the loop in build; the
		 * state goes QUEUED, RUNNING, then DONE unless cancelled.
		 */
		volatile ExpandState state = ExpandState.QUEUED;
		/**
		 * Parallel arrays indexed together; files sets how many entries are built, and the other
		 * arrays may be shorter or null (see at).
		 */
		private String[] files = new String[0], titles, descriptions, types;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String type) {
			this.id = id;
			this.type = type;
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			withEntries(files, titles, descriptions, types);
		}

		public PlaylistExpander withEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		private static String at(String[] values, int i) {
			// Missing arrays or entries yield the empty string, so at(null, 3) is "".
			return values != null && i < values.length ? values[i] : "";
		}

		/**
		 * Makes the playlist; a remote playlist entry (track type "playlist") is fetched and each of
		 * its lines that is not a comment becomes a track.
		 */
		public Playlist build() {
			// A cancel made before this call is overwritten by RUNNING, so only a cancel during
			// the loop stops the build.
			state = ExpandState.RUNNING;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.type = type;
			playlist.name = id;
			playlist.title = title;
			playlist.description = description;
			playlist.trackType = trackType;
			playlist.createdAt = createdAt;
			playlist.source = source;
			playlist.creationMode = creationMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			// Cancellation is checked before each entry, so a cancelled build returns the tracks
			// gathered so far and keeps the state CANCELLED.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.TrackType trackType = AudioItem.TrackType.parse(at(types, i));
				if (trackType == AudioItem.TrackType.PLAYLIST) {
					try {
						// The fetched body is split on LF or CRLF; blank lines, lines starting
						// with # and bracketed section headers are skipped.
						for (String line : HttpUtil.getString(files[i]).split("\\r?\\n")) {
							line = line.trim();
							if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")) {
								if (line.startsWith("File") && line.contains("=")) line = line.substring(line.indexOf('=') + 1);
								if (line.contains("://")) {
									playlist.items.add(new AudioItem(line, at(titles, i), at(descriptions, i), AudioItem.TrackType.URL));
								}
							}
						}
					} catch (IOException e) {
						// A failed fetch drops only this entry; the remaining entries are still
						// built.
						e.printStackTrace();
					}
				} else {
					playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), trackType));
				}
			}
			// The shuffle is drawn after all items are added, so its size matches and order() uses
			// it.
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
			if (!isCancelled()) state = ExpandState.DONE;
			return playlist;
		}
	}

	/** Reads and writes a playlist as a JSON file in the app's private files. */
	public static class PlaylistFile {
		public enum LoadState {NONE, LOADING, READING, LOADED, FAILED, CANCELLED}

		/**
		 * Volatile so that a CANCELLED set from another thread stops the read loop; load moves the
		 * state through LOADING and READING to LOADED or FAILED.
		 */
		volatile LoadState loadState = LoadState.NONE;
		/**
		 * The time the file was saved, read back from it; it is separate from the playlist's
		 * createdAt.
		 */
		long timestamp;
		Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return loadState == LoadState.CANCELLED;
		}

		void load(Context context, String filename) throws IOException {
			loadState = LoadState.LOADING;
			// A missing file throws FileNotFoundException out of load before anything is read.
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				loadState = LoadState.READING;
				byte[] buffer = new byte[8192];
				// Cancellation is checked once per chunk of up to 8 KB; once it is seen, load
				// returns and the previous playlist is kept.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) bytes.write(buffer, 0, n);
			} finally {
				in.close();
			}
			if (isCancelled()) return;
			try {
				// Only these keys are read, so currentIndex starts at -1 and trackType,
				// ownerClassName, creationMode and source keep their defaults; keys that are
				// absent come back as null through optString(key, null).
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist p = new Playlist();
				p.id = json.optString("id", null);
				p.type = json.optString("type", null);
				p.name = json.optString("name", null);
				p.title = json.optString("title", null);
				p.description = json.optString("description", null);
				p.folder = json.optString("folder", ASSET_FOLDER);
				p.createdAt = json.optLong("createdAt");
				// An unknown mode name makes valueOf throw IllegalArgumentException, which is
				// caught below as a failed load.
				p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", "OFF"));
				p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", "SEQUENTIAL"));
				// The tracks array and each track's uri are required; a missing one throws
				// JSONException and fails the load.
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"),
							AudioItem.TrackType.parse(t.optString("type")));
					item.album = t.optString("album", null);
					item.artist = t.optString("artist", null);
					item.year = t.optString("year", null);
					p.items.add(item);
				}
				// The playing order is not stored, so a shuffled playlist gets a new random order
				// on each load.
				if (p.shuffleMode == ShuffleMode.SHUFFLE) p.shuffle();
				playlist = p;
				timestamp = json.getLong("timestamp");
				loadState = LoadState.LOADED;
			} catch (JSONException | IllegalArgumentException e) {
				// Any parse failure sets FAILED and returns normally; only I/O errors propagate to
				// the caller.
				loadState = LoadState.FAILED;
			}
		}

		void save(Context context, String filename) throws IOException {
			try {
				JSONObject json = new JSONObject();
				// Records when this save ran; load reads the value back into timestamp.
				json.put("timestamp", System.currentTimeMillis());
				// In org.json, put with a null value removes the key, so null fields are absent
				// from the file and load reads them back as null.
				json.put("id", playlist.id).put("type", playlist.type).put("name", playlist.name)
						.put("title", playlist.title).put("description", playlist.description)
						.put("folder", playlist.folder).put("createdAt", playlist.createdAt)
						.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.trackType.name())
							.put("album", item.album).put("artist", item.artist).put("year", item.year));
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of the same name.
				FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				// JSON errors are wrapped so that callers handle a single IOException type.
				throw new IOException(e);
			}
		}
	}
}
