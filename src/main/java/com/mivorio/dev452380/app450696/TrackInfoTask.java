package com.mivorio.dev452380.app450696;

import android.os.AsyncTask;

/**
 * A track info lookup (MetadataTask, AssetInfoTask, FileInfoTask): it reads in the background and
 * answers its listener once on the main thread, also after a failure, unless it is cancelled first.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {
}
