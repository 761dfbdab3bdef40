/*
 * Player settings with fixed answers; the context argument is ignored.
 */
package com.mivorio.dev452380.app450696;

import android.content.Context;

/** The player settings. The app has no settings screen and one player, the streaming one. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
