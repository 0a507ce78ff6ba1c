package digi.music.chithra.offline.songs;

/** How tracks are played: streamed from their URI, or from a downloaded copy. */
public enum PlayerType {
	STREAM, DOWNLOAD
}
