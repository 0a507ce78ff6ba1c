// Stand-in for the ad service (stubs/, see README): no ads are loaded, so the ad layout stays empty.
package digi.music.chithra.offline.songs;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
	private AdHelper() {
	}

	static void loadContentAd(Activity activity, LinearLayout layout) {
	}

	static void resetAds() {
	}
}
