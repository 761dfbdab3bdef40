/*
 * A Runnable that puts the given AudioItem's title and description into the Audio58841 activity's
 * shared trackInfo fields and shows them in dialog 2 after dismissing dialog 3. It uses no
 * looked-up details.
 */
package com.mivorio.dev452380.app450696;

/**
 * Shows track info built only from the item's own title and description. Every other field is
 * blanked.
 */
final class Audio58841_TrackInfoRunnable
  implements Runnable
{
  final Audio58841 activity;
  final AudioItem item;

  Audio58841_TrackInfoRunnable(Audio58841 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio58841.resetTrackInfo(this.activity);
    // State is reset before the fields are set, so these values are not cleared afterwards.
    Audio58841.clearTrackInfoState(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Called only after every field is assigned, so the views never show a partly updated mix of
    // this item and an older one.
    Audio58841.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    // Shown last, after the views hold the new values.
    this.activity.showDialog(2);
  }
}
