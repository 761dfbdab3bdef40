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
        // Only error codes -3 and -1 keep the error text in lastBadHtml; all others are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = error;
        }
    }
}
