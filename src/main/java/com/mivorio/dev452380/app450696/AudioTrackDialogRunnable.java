/*
 * Closes the owner's metadata progress dialog and stops its lookup, then opens the track info
 * dialog for the item with only the title and description filled in. Artist, album, year and
 * stream fields are set to empty strings so that values from an earlier track do not show.
 */
package com.mivorio.dev452380.app450696;

final class AudioTrackDialogRunnable implements Runnable {
    private final AudioItem item;
    final Audio58837 owner;

    AudioTrackDialogRunnable(Audio58837 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void run() {
        owner.removeDialog(Audio58837.DIALOG_ID_GET_METADATA);
        owner.stopTrackInfoLookup();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio58837.DIALOG_ID_METADATA);
    }
}
