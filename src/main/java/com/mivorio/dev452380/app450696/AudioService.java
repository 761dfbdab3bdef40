package com.mivorio.dev452380.app450696;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a playlist; the playlist managers hand it the playlists they load or expand. */
public class AudioService extends Service {
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    /** The playlist last handed over by a playlist manager, for the service waiting for it. */
    static volatile Playlist handedPlaylist;

    /** A manager loaded a saved playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        handedPlaylist = playlist;
    }

    /** A manager expanded a playlist from its resource arrays. */
    static void onPlaylistExpanded(Playlist playlist) {
        handedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
