package com.mivorio.dev452380.app450696;

/**
 * Passes a completed lookup to the activity for the given track.
 */
final class Audio58842$16 implements MetadataTask.TrackLookupListener
{
    Audio58842$16(Audio58842 param, AudioItem item)
    {
        this$0 = param;
        track = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result)
    {
        Audio58842.handleTrackLookup(this$0, track, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned string in lastBadHtml; other codes are
        // ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    private final Audio58842 this$0;
    private final AudioItem track;
}
