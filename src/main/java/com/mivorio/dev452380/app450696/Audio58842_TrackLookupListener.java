/*
 * Binds a MetadataTask lookup to one AudioItem of the Audio58842 activity. A ShoutcastInfo result
 * goes to Audio58842.handleTrackLookup together with the track, and an error can only set
 * lastBadHtml.
 */
package com.mivorio.dev452380.app450696;

/**
 * Passes a completed lookup to the activity for the given track.
 */
final class Audio58842_TrackLookupListener implements MetadataTask.TrackLookupListener
{
    Audio58842_TrackLookupListener(Audio58842 activity, AudioItem item)
    {
        this.activity = activity;
        track = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result)
    {
        Audio58842.handleTrackLookup(activity, track, result);
    }

    @Override
    public final void onError(String text, int code)
    {
        // Only these two error codes keep the returned string in lastBadHtml; other codes are
        // ignored.
        if(code == MetadataTask.ERROR_NO_STATUS_PAGE || code == MetadataTask.ERROR_NO_STATUS)
            activity.lastBadHtml = text;
    }

    /**
     * Fixed at construction, so a late callback still reports to this activity and track.
     */
    private final Audio58842 activity;
    private final AudioItem track;
}
