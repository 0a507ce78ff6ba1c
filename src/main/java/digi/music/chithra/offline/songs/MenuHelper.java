package digi.music.chithra.offline.songs;

import android.content.Context;

final class MenuHelper {
	private MenuHelper() {
	}

	/** The title of the app entry at the index of R.array.activity_000_classes. */
	static String getActivityTitle(Context context, int activityIndex) {
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		return activityIndex >= 0 && activityIndex < titles.length ? titles[activityIndex] : "";
	}
}
