package com.mivorio.dev452380.app450696;

import android.widget.Toast;

final class AudioErrorRunnable implements Runnable {
  
  AudioErrorRunnable(Audio58838 activity) {
    super();
    this.owner = activity;
  }

  @Override
  public final void run() {
    // Closes the scanning dialog first, then tells the user no track info was found.
    owner.removeDialog(Audio58838.DIALOG_SCANNING_FILE);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  private final Audio58838 owner;
}
