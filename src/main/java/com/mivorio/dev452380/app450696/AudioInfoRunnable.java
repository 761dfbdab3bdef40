/*
 * Fallback for one audio item when no details are available: it closes the scanning dialog, clears
 * the activity's track-info state, and opens the track-info dialog showing only the item's title
 * and description, with artist, album, year and Shoutcast text empty.
 */
package com.mivorio.dev452380.app450696;

final class AudioInfoRunnable implements Runnable {
  
  AudioInfoRunnable(Audio58838 activity, AudioItem item) {
    super();
    this.owner = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(Audio58838.DIALOG_SCANNING_FILE);
    owner.resetTrackInfo();
    owner.clearTrackInfoState();

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoView();
    owner.showingTrackInfo = true;
    owner.showDialog(Audio58838.DIALOG_TRACK_INFO);
  }

  private final Audio58838 owner;
  private final AudioItem item;
}
