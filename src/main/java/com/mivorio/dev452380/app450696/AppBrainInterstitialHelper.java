/*
 * Interstitial provider named "appbrain" whose availability, preload and show checks all answer
 * false, so it never reports itself usable in any activity or context. reset does nothing. Only
 * the provider name and the request code carry real values.
 */
package com.mivorio.dev452380.app450696;

import android.app.Activity;
import android.content.Context;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected final boolean canPreloadInActivity(Activity activity) {
        return false;
    }

    @Override
    protected final boolean canShowInActivity(Activity activity) {
        return false;
    }

    @Override
    protected final boolean canShowInContext(Context context) {
        return false;
    }

    @Override
    protected final void reset() {

    }

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    public final String getProviderName() {
        return "appbrain";
    }

    @Override
    protected final int getRequestCode() {
        return InterstitialRequestCodes.APPBRAIN;
    }
}
