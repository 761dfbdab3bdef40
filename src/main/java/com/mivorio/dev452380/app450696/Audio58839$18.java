package com.mivorio.dev452380.app450696;

/**
 * Shows only the track's own title and description. The other info fields are blanked, since they
 * are shared on audio and may hold older values.
 */
final class Audio58839$18 implements Runnable {                 // info track info

    final Audio58839 audio;
    final AudioItem track;
    Audio58839$18(Audio58839 audio1, AudioItem audioitem) {
        audio = audio1;
        track = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio58839.access$5300(audio);
        Audio58839.access$5500(audio);
        audio.trackInfoTitle = track.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = track.description;
        Audio58839.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
