/*
 * Handles a finished details lookup for one AudioItem of the Audio58841 activity. The order is
 * fixed: dismiss dialog 3, reset, fill the shared trackInfo fields, update the views, mark them as
 * showing, clear the lookup state, and show dialog 2 last.
 */
package com.mivorio.dev452380.app450696;

/**
 * Fills the track info fields from the looked-up details and shows the track info dialog.
 */
final class Audio58841_TrackDetailsCallback
  implements TrackDetailsListener
{
  final Audio58841 activity;
  /**
   * Supplies the title and description; only artist, album and year can come from the details.
   */
  final AudioItem item;

  Audio58841_TrackDetailsCallback(Audio58841 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    // Dialog 3 is dismissed before dialog 2 is shown.
    this.activity.removeDialog(3);
    Audio58841.resetTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // With no details, artist, album and year are blanked rather than left from the previous
    // track.
    if (details != null)
    {
      this.activity.trackInfoArtist = details.artist;
      this.activity.trackInfoAlbum = details.album;
      this.activity.trackInfoYear = details.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // TrackDetails carries no shoutcast text, so this field is blanked whether or not details
    // arrived.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The fields above must be set first so the views show this item's values.
    Audio58841.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    Audio58841.clearTrackInfoState(this.activity);
    this.activity.showDialog(2);
  }
}
