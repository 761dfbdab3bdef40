/*
 * A Runnable that shows one AudioItem in dialog 2 of the Audio58842 activity without any looked-up
 * details. It dismisses dialog 3, resets and prepares the track info dialog, fills the shared
 * trackInfo fields from the track, updates the views and marks the info as showing.
 */
package com.mivorio.dev452380.app450696;

final class Audio58842_TrackInfoRunnable
    implements Runnable
{
    Audio58842_TrackInfoRunnable(Audio58842 activity, AudioItem item)
    {
        this.activity = activity;
        track = item;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the track's own title and description. Artist, album, year and
        // shoutcast fields are left blank.
        activity.removeDialog(3);
        Audio58842.resetTrackInfo(activity);
        // Unlike the details callback, this path calls prepareTrackInfoDialog before the fields
        // are assigned.
        Audio58842.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        Audio58842.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final Audio58842 activity;
    private final AudioItem track;
}
