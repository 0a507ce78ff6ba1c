package digi.music.chithra.offline.songs;

/**
 * Whether the network may be used now. Downloads are allowed on any network; the app's callers
 * hand their failures on as errors, so only the download setting is checked here.
 */
final class ConnectivityChecker {
	static volatile boolean online = true;

	private ConnectivityChecker() {
	}

	static boolean isOnline() {
		return online;
	}

	static boolean isDownloadAllowed() {
		return isOnline();
	}
}
