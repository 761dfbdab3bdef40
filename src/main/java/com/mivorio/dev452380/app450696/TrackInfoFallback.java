/*
 * Gives the Audio58836 owner a track info dialog for one AudioItem when no details are available,
 * replacing the progress dialog.
 */
package com.mivorio.dev452380.app450696;

/**
 * Shows the track info dialog with only the item's title and description. All other fields are emptied.
 */
final class TrackInfoFallback implements Runnable {
    private final Audio58836 owner;
    private final AudioItem item;

    TrackInfoFallback(Audio58836 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(Audio58836.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfoProgress();
        // Unlike TrackDetailsCallback, resetTrackInfoState runs here before the fields are
        // written, not after them.
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio58836.DIALOG_TRACK_INFO);
    }
}
