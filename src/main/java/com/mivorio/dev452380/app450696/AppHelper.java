/*
 * Looks up the app's display name from its ApplicationInfo. Callers take the label's resource id
 * once with getAppNameIndex, keep it, and pass it back to getAppName. getAppName reads that string
 * resource, or falls back to the label the package manager loads.
 */
package com.mivorio.dev452380.app450696;

import android.content.Context;

/** The app's name, for texts such as the shared "listening to" line. */
public final class AppHelper {
	private AppHelper() {
	}

	/** The string resource of the app's label, 0 when the label is not a resource. */
	public static int getAppNameIndex(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name from the resource getAppNameIndex gave, or from the package label. */
	public static String getAppName(Context context, int nameIndex) {
		// Only a positive id is read as a resource, so both 0 (no label resource) and the -1 a
		// caller holds before asking take the loadLabel path.
		if (nameIndex > 0) {
			return context.getString(nameIndex);
		}
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
