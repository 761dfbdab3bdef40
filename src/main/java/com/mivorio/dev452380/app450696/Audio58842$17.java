package com.mivorio.dev452380.app450696;

final class Audio58842$17 implements TrackDetailsListener
{
    Audio58842$17(Audio58842 param, AudioItem item)
    {
        this$0 = param;
        track = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        // Dialog 3 is removed before any fields are filled, then dialog 2 is shown last, after the
        // fields and the dialog have been updated.
        this$0.removeDialog(3);
        Audio58842.resetTrackInfo(this$0);
        this$0.trackInfoTitle = track.title;
        // With null details, artist, album and year are blanked so values from a previous track do
        // not linger.
        if(trackdetails != null)
        {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
            this$0.trackInfoYear = trackdetails.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = track.description;
        Audio58842.updateTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        Audio58842.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }

    private final Audio58842 this$0;
    private final AudioItem track;
}
