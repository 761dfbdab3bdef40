package com.mivorio.dev452380.app450696;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the ad framework's interstitial helper base, which is not rebuilt here. It declares
 * both sets of hooks its two helpers override; each answers false or does nothing.
 */
public abstract class InterstitialHelperBase {
	protected boolean canPreloadInActivity(Activity activity) {
		return false;
	}

	protected boolean canShowInActivity(Activity activity) {
		return false;
	}

	protected boolean canShowInContext(Context context) {
		return false;
	}

	protected void reset() {
	}

	protected boolean isAvailable() {
		return false;
	}

	public String getProviderName() {
		return "";
	}

	protected boolean loadAd(Activity activity) {
		return false;
	}

	protected boolean showAd(Activity activity) {
		return false;
	}

	protected boolean isSupported(Context context) {
		return false;
	}

	protected void release() {
	}

	protected boolean isLoaded() {
		return false;
	}

	protected abstract int getRequestCode();
}
