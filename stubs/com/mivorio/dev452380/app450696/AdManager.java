package com.mivorio.dev452380.app450696;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's manager, which is not rebuilt here: it shows no ads. The splash
 * hand-off runs its Runnable at once, so the app goes on to the dashboard.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void onActivityCreated(Activity activity) {
	}

	public static void onActivityStarted(Activity activity) {
	}

	public static void onActivityDestroyed(Activity activity) {
	}

	public static void onSplashComplete(Activity activity, Runnable next) {
		next.run();
	}

	/** Would fill the screen's ad slot; the layout may be null. */
	public static void loadContentAd(Activity activity, LinearLayout layout) {
	}

	public static void refresh() {
	}
}
