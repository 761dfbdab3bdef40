package com.mivorio.dev452380.app450696;

final class Audio58842$18
    implements Runnable
{
    Audio58842$18(Audio58842 param, AudioItem item)
    {
        this$0 = param;
        track = item;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the track's own title and description. Artist, album, year and
        // shoutcast fields are left blank.
        this$0.removeDialog(3);
        Audio58842.resetTrackInfo(this$0);
        Audio58842.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = track.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = track.description;
        Audio58842.updateTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    private final Audio58842 this$0;
    private final AudioItem track;
}
