package digi.music.chithra.offline.songs;

import android.content.Context;
import android.util.DisplayMetrics;

/** Screen sizes for laying out grids. */
final class ScreenUtils {
	private static final int TABLET_WIDTH_DP = 600;
	private static final int TARGET_WIDTH_DP = 360;

	private ScreenUtils() {
	}

	/** Whether the column count follows the width: on screens of 600dp and wider. */
	static boolean useAdaptiveColumns(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels / metrics.density >= TABLET_WIDTH_DP;
	}

	/** The width in pixels that a row of the default column count aims at. */
	static int getTargetWidth(Context context) {
		return Math.round(TARGET_WIDTH_DP * context.getResources().getDisplayMetrics().density);
	}
}
