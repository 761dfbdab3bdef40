package com.mivorio.dev452380.app450696;

import android.widget.Toast;

final class Audio58842$19
    implements Runnable
{
    Audio58842$19(Audio58842 param)
    {
        this$0 = param;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Removes dialog 3, then shows a long-duration toast saying track info is unavailable.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio58842 this$0;
}
