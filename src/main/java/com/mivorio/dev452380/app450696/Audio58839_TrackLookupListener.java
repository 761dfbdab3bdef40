/*
 * Binds a MetadataTask track lookup to one AudioItem of the Audio58839 activity. A ShoutcastInfo
 * result is passed with the track to Audio58839.showTrackInfo, and an error can at most set the
 * activity's lastBadHtml.
 */
package com.mivorio.dev452380.app450696;

final class Audio58839_TrackLookupListener implements MetadataTask.TrackLookupListener {
    final Audio58839 audio;
final AudioItem track;
Audio58839_TrackLookupListener(Audio58839 audio, AudioItem track) {
    this.audio = audio;
    this.track = track;
}

@Override
public final void onShoutcastInfo(ShoutcastInfo info) {
    Audio58839.showTrackInfo(audio, track, info);
}

@Override
public final void onError(String text, int errorCode) {
    // Only these two codes keep the error text. All other errors are dropped.
    if(errorCode == MetadataTask.ERROR_NO_STATUS_PAGE || errorCode == MetadataTask.ERROR_NO_STATUS)
        audio.lastBadHtml = text;
}
}
