/*
 * A Runnable that shows one AudioItem in dialog 2 of the Audio58839 activity without any looked-up
 * details. It dismisses dialog 3, resets and clears the track info state, fills the shared
 * trackInfo fields from the track, refreshes the views and marks the info as showing.
 */
package com.mivorio.dev452380.app450696;

/**
 * Shows only the track's own title and description. The other info fields are blanked, since they
 * are shared on audio and may hold older values.
 */
final class Audio58839_TrackInfoRunnable implements Runnable {

    final Audio58839 audio;
    final AudioItem track;
    Audio58839_TrackInfoRunnable(Audio58839 audio, AudioItem track) {
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio58839.resetTrackInfo(audio);
        // Here clearTrackInfoState runs before the fields are assigned, whereas the details
        // callback calls it after the views are updated.
        Audio58839.clearTrackInfoState(audio);
        audio.trackInfoTitle = track.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = track.description;
        Audio58839.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
