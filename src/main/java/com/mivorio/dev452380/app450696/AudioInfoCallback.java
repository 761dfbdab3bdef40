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
        // Dialog 3 is closed before dialog 2 opens. A null details object blanks artist, album and
        // year instead of leaving stale values.
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }
}
