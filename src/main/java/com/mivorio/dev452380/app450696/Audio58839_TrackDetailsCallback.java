/*
 * Receives the result of a track details lookup for one AudioItem and shows it in dialog 2 of the
 * Audio58839 activity. It dismisses dialog 3, writes the track's title and description and any
 * looked-up details into the activity's shared trackInfo fields, refreshes the views from those
 * fields, and then shows dialog 2.
 */
package com.mivorio.dev452380.app450696;

final class Audio58839_TrackDetailsCallback implements TrackDetailsListener {
    final Audio58839 audio;
final AudioItem track;
Audio58839_TrackDetailsCallback(Audio58839 audio, AudioItem track) {
    this.audio = audio;
    this.track = track;
}

@Override
public final void onTrackDetails(TrackDetails details) {
    // Without details, artist, album and year are set empty so values from a previously shown
    // track do not remain.
    audio.removeDialog(3);
    Audio58839.resetTrackInfo(audio);
    audio.trackInfoTitle = track.title;
    if(details != null) {
        audio.trackInfoArtist = details.artist;
        audio.trackInfoAlbum = details.album;
        audio.trackInfoYear = details.year;
    } else {
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
    }
    // Shoutcast text is always cleared on this path.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = track.description;
    // Runs only after every trackInfo field is assigned, so the views read this track's values and
    // not a mix with the previous ones.
    Audio58839.updateTrackInfoViews(audio);
    audio.showingTrackInfo = true;
    Audio58839.clearTrackInfoState(audio);
    audio.showDialog(2);
}
}
