/*
 * Passes a metadata lookup's result for one item to the owning activity. Shoutcast info goes to
 * showTrackInfo. An error only stores the returned text in lastHtml, and the activity gets no
 * other signal.
 */
package com.mivorio.dev452380.app450696;

final class AudioLookupListener implements MetadataTask.TrackLookupListener {
  
  AudioLookupListener(Audio58838 activity, AudioItem item) {
    super();
    this.owner = activity;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
    owner.showTrackInfo(item, shoutcastInfo);
  }
  
  @Override
  public final void onError(String text, int cause) {
    // Keep the fetched text only for these two causes.
    if(cause == MetadataTask.ERROR_NO_STATUS_PAGE || cause == MetadataTask.ERROR_NO_STATUS) {
      owner.lastHtml = text;
    }
  }

  private final Audio58838 owner;
  private final AudioItem item;
}
