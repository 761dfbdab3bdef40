/*
 * Closes the owner's metadata progress dialog and shows a long toast saying that the track
 * information could not be fetched.
 */
package com.mivorio.dev452380.app450696;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio58837 owner;

    TrackInfoErrorRunnable(Audio58837 owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.removeDialog(Audio58837.DIALOG_ID_GET_METADATA);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
