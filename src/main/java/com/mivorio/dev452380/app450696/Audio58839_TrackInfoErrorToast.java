/*
 * A Runnable bound to one Audio58839 activity that dismisses dialog 3 and shows a long toast
 * saying track info is unavailable, leaving the trackInfo fields untouched.
 */
package com.mivorio.dev452380.app450696;

import android.widget.Toast;

final class Audio58839_TrackInfoErrorToast implements Runnable {

    final Audio58839 audio;
    Audio58839_TrackInfoErrorToast(Audio58839 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
