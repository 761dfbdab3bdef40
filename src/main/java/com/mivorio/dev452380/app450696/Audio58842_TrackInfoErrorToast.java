/*
 * A Runnable bound to one Audio58842 activity that reports a failed track info request. It changes
 * none of the activity's trackInfo fields or showingTrackInfo.
 */
package com.mivorio.dev452380.app450696;

import android.widget.Toast;

final class Audio58842_TrackInfoErrorToast
    implements Runnable
{
    Audio58842_TrackInfoErrorToast(Audio58842 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Removes dialog 3, then shows a long-duration toast saying track info is unavailable.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio58842 activity;
}
