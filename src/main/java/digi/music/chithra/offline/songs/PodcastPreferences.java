package digi.music.chithra.offline.songs;

import android.content.Context;

/** The app's playback settings. */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The player type stored under "PlayerType", STREAM when none is stored. */
	static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PlayerType", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
