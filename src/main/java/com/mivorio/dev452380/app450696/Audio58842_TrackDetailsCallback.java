/*
 * Handles a finished details lookup for one AudioItem of the Audio58842 activity and shows the
 * result in dialog 2. It fills the activity's shared trackInfo fields from the item and the
 * details and pushes them to the views with updateTrackInfoFields. It then marks the info as
 * showing and calls prepareTrackInfoDialog before the dialog is shown.
 */
package com.mivorio.dev452380.app450696;

final class Audio58842_TrackDetailsCallback implements TrackDetailsListener
{
    Audio58842_TrackDetailsCallback(Audio58842 activity, AudioItem item)
    {
        this.activity = activity;
        track = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        // Dialog 3 is removed before any fields are filled, then dialog 2 is shown last, after the
        // fields and the dialog have been updated.
        activity.removeDialog(3);
        Audio58842.resetTrackInfo(activity);
        activity.trackInfoTitle = track.title;
        // With null details, artist, album and year are blanked so values from a previous track do
        // not linger.
        if(details != null)
        {
            activity.trackInfoArtist = details.artist;
            activity.trackInfoAlbum = details.album;
            activity.trackInfoYear = details.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // TrackDetails carries no shoutcast text, so this field is blanked whether or not details
        // arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        Audio58842.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        Audio58842.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    /**
     * Both fields are set once in the constructor and are never reassigned.
     */
    private final Audio58842 activity;
    private final AudioItem track;
}
