package com.mivorio.dev452380.app450696;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    private final Audio58836 owner;

    TrackInfoFailure(Audio58836 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Only closes the progress dialog and shows a long toast. No track dialog follows.
        owner.removeDialog(Audio58836.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
