package com.mivorio.dev452380.app450696;

/**
 * Shows dialog 2 with only the item's title and description. All other fields are emptied.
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
        owner.removeDialog(3);
        owner.clearTrackInfoProgress();
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
