/*
 * Tells the retriever where to read a track from, for the tag reading done by its TagInfoTask
 * base.
 */
package com.mivorio.dev452380.app450696;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file, by path, or of a track at an http(s) URL. */
final class FileInfoTask extends TagInfoTask<String> {
	FileInfoTask(TrackDetailsListener listener) {
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, String uri) {
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			retriever.setDataSource(uri, new HashMap<String, String>());
		} else {
			retriever.setDataSource(uri);
		}
	}
}
