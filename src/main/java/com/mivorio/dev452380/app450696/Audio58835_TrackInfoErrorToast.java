package com.mivorio.dev452380.app450696;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that no track info was obtained.
 */
final class Audio58835_TrackInfoErrorToast implements Runnable {
    final Audio58835 owner;

    Audio58835_TrackInfoErrorToast(Audio58835 owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.removeDialog(Audio58835.METADATA_DIALOG_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
