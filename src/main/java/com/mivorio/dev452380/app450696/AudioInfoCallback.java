package com.mivorio.dev452380.app450696;

final class AudioInfoCallback implements TrackDetailsListener {
    final Audio58837 owner;
    private final AudioItem item;

    AudioInfoCallback(Audio58837 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // The progress dialog closes before the info dialog opens. A null details object blanks
        // artist, album and year instead of leaving stale values.
        owner.removeDialog(Audio58837.DIALOG_ID_GET_METADATA);
        owner.stopTrackInfoLookup();
        owner.trackInfoTitle = item.title;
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
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        // Shown only after every field is set and showingTrackInfo is true.
        owner.showDialog(Audio58837.DIALOG_ID_METADATA);
    }
}
