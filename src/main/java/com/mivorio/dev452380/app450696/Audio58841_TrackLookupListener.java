/*
 * Receives MetadataTask lookup callbacks for one AudioItem of the Audio58841 activity. A
 * ShoutcastInfo result goes with the item to Audio58841.showTrackInfo, and an error can only
 * update lastBadHtml.
 */
package com.mivorio.dev452380.app450696;

/**
 * Shows track info when the lookup succeeds.
 */
final class Audio58841_TrackLookupListener
  implements MetadataTask.TrackLookupListener
{
  final Audio58841 activity;
  /**
   * Fixed at construction, so every callback reports to the same activity and item.
   */
  final AudioItem item;

  Audio58841_TrackLookupListener(Audio58841 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    Audio58841.showTrackInfo(this.activity, this.item, info);
  }

  @Override
  public final void onError(String text, int code)
  {
    // Only these two codes, whose text is the stream uri, keep it on the activity. Other errors are
    // ignored.
    if ((code == MetadataTask.ERROR_NO_STATUS_PAGE) || (code == MetadataTask.ERROR_NO_STATUS))
      this.activity.lastBadHtml = text;
  }
}
