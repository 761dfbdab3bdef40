/*
 * Takes the result of a track-details request for one AudioItem and copies it into the fields of
 * its Audio58836 owner before showing the track info dialog.
 */
package com.mivorio.dev452380.app450696;

/**
 * Fills the owner's track-info fields and shows the track info dialog in place of the progress dialog.
 */
final class TrackDetailsCallback implements TrackDetailsListener {
    private final Audio58836 owner;
    private final AudioItem item;

    TrackDetailsCallback(Audio58836 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackDetails(TrackDetails trackDetails) {
        owner.removeDialog(Audio58836.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfoProgress();

        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of values left from an earlier track.
        if (trackDetails != null) {
            owner.trackInfoArtist = trackDetails.artist;
            owner.trackInfoAlbum = trackDetails.album;
            owner.trackInfoYear = trackDetails.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // This path never fills in shoutcast info.
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;

        // resetTrackInfoState runs only after the new values are written and showingTrackInfo is
        // set, right before the dialog opens.
        owner.resetTrackInfoState();
        owner.showDialog(Audio58836.DIALOG_TRACK_INFO);
    }
}
