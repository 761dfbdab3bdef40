/*
 * Holds only the Audio58841 activity. Running it changes none of the trackInfo fields or
 * showingTrackInfo and shows the toast for Toast.LENGTH_LONG.
 */
package com.mivorio.dev452380.app450696;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio58841_TrackInfoErrorToast
  implements Runnable
{
  final Audio58841 activity;

  Audio58841_TrackInfoErrorToast(Audio58841 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
