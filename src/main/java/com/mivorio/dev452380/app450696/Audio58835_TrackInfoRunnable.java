/*
 * Shows the track info dialog for an item when only its title and description are known; the other
 * fields are empty.
 */
package com.mivorio.dev452380.app450696;

final class Audio58835_TrackInfoRunnable implements Runnable {
    final Audio58835 owner;
    final AudioItem item;

    Audio58835_TrackInfoRunnable(Audio58835 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void run() {
        owner.removeDialog(Audio58835.METADATA_DIALOG_ID);
        owner.clearTrackInfo();
        // Here the dialog is prepared before the fields are set, and updateTrackInfoViews then
        // puts the values into the views.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio58835.TRACK_INFO_DIALOG_ID);
    }
}
