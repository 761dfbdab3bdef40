package com.mivorio.dev452380.app450696;

/**
 * Forwards lookup results for one item to its owner.
 */
final class Audio58835_TrackLookupListener implements MetadataTask.TrackLookupListener {
    final AudioItem item;
    final Audio58835 owner;

    Audio58835_TrackLookupListener(Audio58835 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void onShoutcastInfo(ShoutcastInfo info) {
        owner.showTrackInfo(this.item, info);
    }

    public final void onError(String text, int errorCode) {
        // Only these two codes record the text (then the stream uri); other errors are ignored.
        if (errorCode == MetadataTask.ERROR_NO_STATUS_PAGE || errorCode == MetadataTask.ERROR_NO_STATUS) {
            owner.lastBadHtml = text;
        }
    }
}
