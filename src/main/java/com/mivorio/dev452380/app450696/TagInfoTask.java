/*
 * Base for tag lookups: subclasses only point a MediaMetadataRetriever at their track. The
 * background step then copies four tags into a TrackDetails, and the main-thread step passes it to
 * the listener.
 */
package com.mivorio.dev452380.app450696;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads a track's tags with MediaMetadataRetriever and hands them to its TrackDetailsListener, or
 * null when the track can't be read.
 */
abstract class TagInfoTask<P> extends TrackInfoTask<P> {
	private final TrackDetailsListener listener;
	/**
	 * Written in the background and read in onPostExecute, because doInBackground returns nothing;
	 * a failure replaces it with null.
	 */
	private TrackDetails details = new TrackDetails();

	TagInfoTask(TrackDetailsListener listener) {
		this.listener = listener;
	}

	/** Points the retriever at the track; throws when it can't be read. */
	abstract void setSource(MediaMetadataRetriever retriever, P track) throws IOException;

	@SafeVarargs
	@Override
	protected final Void doInBackground(P... tracks) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first argument is read.
			setSource(retriever, tracks[0]);
			details.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		} catch (IOException | RuntimeException e) {
			// Catching RuntimeException covers retrievers that reject a source with
			// IllegalArgumentException, so such tracks also end with null details.
			Log.w("TagInfoTask", "unable to read the tags of " + tracks[0], e);
			details = null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				Log.w("TagInfoTask", "release", e);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		listener.onTrackDetails(details);
	}
}
