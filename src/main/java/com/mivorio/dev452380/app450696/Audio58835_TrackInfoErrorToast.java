package com.mivorio.dev452380.app450696;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info was obtained.
 */
final class Audio58835_TrackInfoErrorToast implements Runnable {
    final Audio58835 owner;

    Audio58835_TrackInfoErrorToast(Audio58835 owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
