/*
 * Callback for one audio item: when track details arrive, it closes the scanning dialog, fills the
 * owning activity's track-info fields from the item and the details, and then opens the track-info
 * dialog.
 */
package com.mivorio.dev452380.app450696;

final class AudioDetailsListener implements TrackDetailsListener {
  
  AudioDetailsListener(Audio58838 activity, AudioItem item) {
    super();
    this.owner = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails details) {
    owner.removeDialog(Audio58838.DIALOG_SCANNING_FILE);
    owner.resetTrackInfo();
    owner.trackInfoTitle = item.title;
    // Null details leave artist, album and year empty instead of keeping values from an earlier
    // track.
    if(details != null) {
      owner.trackInfoArtist = details.artist;
      owner.trackInfoAlbum = details.album;
      owner.trackInfoYear = details.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The fields and view are updated before showDialog(DIALOG_TRACK_INFO) so the dialog shows this item.
    owner.updateTrackInfoView();
    owner.showingTrackInfo = true;

    owner.clearTrackInfoState();
    owner.showDialog(Audio58838.DIALOG_TRACK_INFO);
  }

  private final Audio58838 owner;
  private final AudioItem item;
}
