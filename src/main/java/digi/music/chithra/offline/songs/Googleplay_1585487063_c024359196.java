package digi.music.chithra.offline.songs;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1585487063_c024359196 {
	public void runIntent(Context context) {
		String link = context.getApplicationContext().getResources().getString(R.string.Googleplay_1585487063_c024359196_sublink);
		if (MarketLinks.useAmazonStore()) {
			// open links in Amazon App Store
			String package_name = MarketLinks.extractPackageName(link);
			// Without a package name no Amazon link can be built, so a toast is shown instead.
			if (package_name.length() > 0)
				MarketLinks.openUri(context, "amzn://apps/" + package_name, "http://www.amazon.com/gp/mas/dl/" + package_name);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		} else if (MarketLinks.useAlternateStore()) {
			String uri = MarketLinks.getAlternateStoreUri(context, link);
			if (uri != null && !uri.equals(""))
				MarketLinks.openUri(context, uri, uri);
		} else {
			// Web fallback prefix by link form: details? or developer? go under store/apps over
			// http, dev? under store/apps over https, anything else under store.
			MarketLinks.openUri(context, "market://" + link,
					(link.startsWith("details?") || link.startsWith("developer?")
							? "http://play.google.com/store/apps/"
							: link.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/") + link);
		}
	}
}
