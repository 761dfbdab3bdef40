/*
 * Reports whether the device has a connected network.
 */
package com.mivorio.dev452380.app450696;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	/** Whether the device has a connected network; asks the app context AudioCacheService keeps. */
	public static boolean isConnected() {
		final ConnectivityManager cm = (ConnectivityManager) AudioCacheService.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both give false.
		// AudioCacheService.appContext must be set before the first call.
		final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
