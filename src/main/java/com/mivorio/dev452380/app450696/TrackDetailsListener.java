package com.mivorio.dev452380.app450696;

/** Gets the tags AssetInfoTask or FileInfoTask read, on the main thread. */
interface TrackDetailsListener {
	/** details is null when the file could not be read. */
	void onTrackDetails(TrackDetails details);
}
