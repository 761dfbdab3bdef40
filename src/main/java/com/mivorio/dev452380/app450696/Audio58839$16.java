package com.mivorio.dev452380.app450696;

final class Audio58839$16 implements MetadataTask.TrackLookupListener {     // implement track info listener
    final Audio58839 audio;
final AudioItem track;
Audio58839$16(Audio58839 audio1, AudioItem audioitem) {
    audio = audio1;
    track = audioitem;
}

@Override
public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
    Audio58839.access$3300(audio, track, shoutcastinfo);
}

@Override
public final void onError(String text, int errorCode) {
    // Only codes -3 and -1 keep the error text. All other errors are dropped.
    if(errorCode == -3 || errorCode == -1)
        audio.lastBadHtml = text;
}
}
