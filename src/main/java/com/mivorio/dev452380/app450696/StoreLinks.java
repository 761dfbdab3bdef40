/*
 * Store-link helpers: store checks fixed to false, a link rewrite, and a view launcher that falls
 * back to a second URL.
 */
package com.mivorio.dev452380.app450696;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens store links. This is the Google Play build: neither the Amazon nor the Samsung store. */
final class StoreLinks {
	private StoreLinks() {
	}

	static boolean isAmazon() {
		return false;
	}

	static boolean isSamsung() {
		return false;
	}

	/** The Amazon app id in a link: "details?id=PKG" gives "android?p=PKG", anything else "". */
	static String getAmazonAppId(String link) {
		// For example "details?id=a.b" becomes "android?p=a.b"; the prefix check is
		// case-sensitive.
		return link.startsWith("details?id=") ? "android?p=" + link.substring("details?id=".length()) : "";
	}

	/** The Samsung store address of a link; this build has none, so null. */
	static String getSamsungAppId(Context context, String link) {
		return null;
	}

	/** Views url; where nothing handles it, views fallbackUrl. */
	static void openUrl(Context context, String url, String fallbackUrl) {
		try {
			context.startActivity(viewIntent(context, url));
		} catch (ActivityNotFoundException e) {
			// If nothing handles the fallback either, its ActivityNotFoundException reaches the
			// caller.
			context.startActivity(viewIntent(context, fallbackUrl));
		}
	}

	private static Intent viewIntent(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or the
		// platform throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
