package digi.music.chithra.offline.songs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens app-store links; this build links to Google Play. */
final class MarketLinks {
	private MarketLinks() {
	}

	static boolean useAmazonStore() {
		return false;
	}

	static boolean useAlternateStore() {
		return false;
	}

	/** The store URI of a link for the alternate store; none is set up, so null. */
	static String getAlternateStoreUri(Context context, String link) {
		return null;
	}

	/** The value of the link's "id" parameter, or "". */
	static String extractPackageName(String link) {
		String query = link.substring(link.indexOf('?') + 1);
		for (String parameter : query.split("&")) {
			if (parameter.startsWith("id=")) return parameter.substring(3);
		}
		return "";
	}

	/** Opens the URI, or the web URI when no app handles it. */
	static void openUri(Context context, String uri, String webUri) {
		try {
			context.startActivity(view(uri));
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(view(webUri));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
