package digi.music.chithra.offline.songs;

/** What the playlist manager is doing or last did with the playlist. */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
