package com.mivorio.dev452380.app450696;

/**
 * Shows the looked-up track info and keeps the raw response of certain failed lookups.
 */
final class TrackLookupAdapter implements MetadataTask.TrackLookupListener {
    private final Audio58836 owner;
    private final AudioItem item;

    TrackLookupAdapter(Audio58836 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onShoutcastInfo(ShoutcastInfo info) {
        owner.showTrackInfoDialog(item, info);
    }

    @Override
    public void onError(String text, int errorCode) {
        // Only these two error codes keep the text. Other codes leave the previous
        // lastBadHtml unchanged.
        if (errorCode == MetadataTask.ERROR_NO_STATUS_PAGE || errorCode == MetadataTask.ERROR_NO_STATUS) {
            owner.lastBadHtml = text;
        }
    }
}
