package digi.music.chithra.offline.songs;

/** A Shoutcast server's status: its song, whether it streams, its listeners and bitrate. */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	int currentListeners;
	int streamStatus;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String songTitle = "";

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Parses the status page "/7.html": its body holds "current,status,peak,max,unique,bitrate,song".
	 * Returns null when the page is not in that form.
	 */
	static ShoutcastInfo parse(String page) {
		String body = page.replaceAll("(?s)<[^>]*>", "").trim();
		String[] values = body.split(",", 7);
		if (values.length < 7) return null;
		try {
			ShoutcastInfo info = new ShoutcastInfo();
			info.currentListeners = Integer.parseInt(values[0].trim());
			info.streamStatus = Integer.parseInt(values[1].trim());
			info.peakListeners = Integer.parseInt(values[2].trim());
			info.maxListeners = Integer.parseInt(values[3].trim());
			info.uniqueListeners = Integer.parseInt(values[4].trim());
			info.bitrate = Integer.parseInt(values[5].trim());
			info.songTitle = values[6].trim();
			return info;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
