package com.mivorio.dev452380.app450696;

final class AudioTrackListener implements MetadataTask.TrackLookupListener {
    final AudioItem item;
    final Audio58837 owner;

    AudioTrackListener(Audio58837 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only these two error codes keep the error text in lastBadHtml; all others are ignored.
        if (errorCode == MetadataTask.ERROR_NO_STATUS_PAGE || errorCode == MetadataTask.ERROR_NO_STATUS) {
            owner.lastBadHtml = error;
        }
    }
}
