package com.mivorio.dev452380.app450696;

/**
 * Shows track info when the lookup succeeds.
 */
final class Audio58841$16
  implements MetadataTask.TrackLookupListener
{
  final Audio58841 activity;
  final AudioItem item;

  Audio58841$16(Audio58841 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    Audio58841.showTrackInfo(this.activity, this.item, info);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned HTML on the activity. Other errors are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}
