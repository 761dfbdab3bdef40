/*
 * Interstitial helper that does nothing: it reports ads as unsupported and never loaded, every
 * load or show attempt returns false, and release has no work.
 */
package com.mivorio.dev452380.app450696;

import android.app.Activity;
import android.content.Context;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean loadAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isSupported(Context context) {
        return false;
    }

    @Override
    protected final void release() {
    }

    @Override
    protected final int getRequestCode() {
        // Reports the NONE request code, since this helper never starts an ad flow.
        return InterstitialRequestCodes.NONE;
    }
}
