package com.mivorio.dev452380.app450696;

final class Audio58839$17 implements TrackDetailsListener {     //info-online track info listener
    final Audio58839 audio;
final AudioItem track;
Audio58839$17(Audio58839 audio1, AudioItem audioitem) {
    audio = audio1;
    track = audioitem;
}

@Override
public final void onTrackDetails(TrackDetails trackdetails) {
    // Without details, artist, album and year are set empty so values from a previously shown
    // track do not remain.
    audio.removeDialog(3);
    Audio58839.access$5300(audio);
    audio.trackInfoTitle = track.title;
    if(trackdetails != null) {
        audio.trackInfoArtist = trackdetails.artist;
        audio.trackInfoAlbum = trackdetails.album;
        audio.trackInfoYear = trackdetails.year;
    } else {
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
    }
    // Shoutcast text is always cleared on this path.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = track.description;
    Audio58839.access$5100(audio);
    audio.showingTrackInfo = true;
    Audio58839.access$5500(audio);
    audio.showDialog(2);
}
}
