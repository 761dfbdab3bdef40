/*
 * Handles a finished details lookup for one audio item. Title and description come from the item,
 * and artist, album and year come from the details. The owner's fields, views and dialogs are
 * updated in that order.
 */
package com.mivorio.dev452380.app450696;

/**
 * Fills the owner's track info fields from the details, then shows the track info dialog in place
 * of the progress dialog.
 */
final class Audio58835_TrackDetailsCallback implements TrackDetailsListener {
    final Audio58835  owner;
    final AudioItem   item;

    Audio58835_TrackDetailsCallback(Audio58835 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // The old dialog is removed and old fields cleared first, so no value from an earlier
        // track survives.
        owner.removeDialog(Audio58835.METADATA_DIALOG_ID);
        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;
        // With no details, these fields become empty strings rather than null.
        if (details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;

        // Fields and views are set before the dialog is prepared and shown, so it opens with this
        // track's values.
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio58835.TRACK_INFO_DIALOG_ID);
    }
}
