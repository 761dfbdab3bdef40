package com.mivorio.dev452380.app450696;

import android.widget.Toast;

final class Audio58839$19 implements Runnable {                 // info undetermined

    final Audio58839 audio;
    Audio58839$19(Audio58839 audio1) {
        audio = audio1;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG, so the message uses the longer display time.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
