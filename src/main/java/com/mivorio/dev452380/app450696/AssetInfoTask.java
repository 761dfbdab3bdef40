/*
 * Feeds the byte range of an asset opened with AssetManager.openFd to a MediaMetadataRetriever,
 * for the tag lookup that TagInfoTask runs. The descriptor is closed in finally, so it is closed
 * even when setDataSource throws.
 */
package com.mivorio.dev452380.app450696;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset opened with openFd; closes the descriptor when done. */
final class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {
	AssetInfoTask(TrackDetailsListener listener) {
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		} finally {
			file.close();
		}
	}
}
