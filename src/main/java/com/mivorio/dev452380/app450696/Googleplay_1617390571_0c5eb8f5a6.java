package com.mivorio.dev452380.app450696;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1617390571_0c5eb8f5a6 {
	public void runIntent(Context v) {
		Context context = v.getApplicationContext();
		String link = context.getResources().getString(R.string.Googleplay_1617390571_0c5eb8f5a6_sublink);

		if (StoreLinks.isAmazon()) {
			final String appId = StoreLinks.getAmazonAppId(link);
			// If no Amazon app id can be taken from the link, a toast is shown instead of opening
			// anything.
			if (appId.length() > 0) {
				String amazonLink = "amzn://apps/" + appId;
				String httpsLink = "http://www.amazon.com/gp/mas/dl/" + appId;
				StoreLinks.openUrl(v, amazonLink, httpsLink);
			}
			else {
				Toast.makeText(v, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (StoreLinks.isSamsung()) {
			final String s = StoreLinks.getSamsungAppId(v, link);
			// The Samsung address is used both as the primary and the fallback URL. A null or
			// empty result does nothing and shows no message.
			if (s != null && !s.equals("")) {
				StoreLinks.openUrl(v, s, s);
			}
		}
		else {
			String marketLink = "market://" + link;
			String httpsLink = "http://play.google.com/store/";
			if (link.startsWith("details?") || link.startsWith("developer?"))
				httpsLink = "http://play.google.com/store/apps/";
			else if (link.startsWith("dev?"))
				httpsLink = "https://play.google.com/store/apps/";
			httpsLink += link;
			StoreLinks.openUrl(v, marketLink, httpsLink);
		}
	}
}
