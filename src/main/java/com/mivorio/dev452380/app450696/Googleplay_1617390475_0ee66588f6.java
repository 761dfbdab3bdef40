/*
 * Opens the store page whose path is kept in a string resource. It picks an Amazon, Samsung or
 * Play link depending on the store the app is built for.
 */
package com.mivorio.dev452380.app450696;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1617390475_0ee66588f6 {
	public void runIntent(Context context) {
		Context appContext = context.getApplicationContext();
		String link = appContext.getResources().getString(R.string.Googleplay_1617390475_0ee66588f6_sublink);

		if (StoreLinks.isAmazon()) {
			final String appId = StoreLinks.getAmazonAppId(link);
			// An empty app id gives a short toast instead of opening anything.
			if (appId.length() > 0) {
				String amazonLink = "amzn://apps/" + appId;
				String webLink = "http://www.amazon.com/gp/mas/dl/" + appId;
				StoreLinks.openUrl(context, amazonLink, webLink);
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (StoreLinks.isSamsung()) {
			final String samsungLink = StoreLinks.getSamsungAppId(context, link);
			// A null or empty Samsung link makes this method do nothing at all.
			if (samsungLink != null && !samsungLink.equals("")) {
				StoreLinks.openUrl(context, samsungLink, samsungLink);
			}
		}
		else {
			String marketLink = "market://" + link;
			String webLink = "http://play.google.com/store/";
			if (link.startsWith("details?") || link.startsWith("developer?"))
				webLink = "http://play.google.com/store/apps/";
			else if (link.startsWith("dev?"))
				webLink = "https://play.google.com/store/apps/";
			webLink += link;
			StoreLinks.openUrl(context, marketLink, webLink);
		}
	}
}
