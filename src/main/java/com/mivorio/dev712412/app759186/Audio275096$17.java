/*
 * Handles a metadata callback for one item: closes dialog 3, fills the owner's track-info fields,
 * then starts the now-playing timer, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275096$17 implements MetadataCallback {
  final Audio275096 owner;
  final AudioItem item;
  
  Audio275096$17(Audio275096 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    owner.removeDialog(3);
    owner.finishLoadingTrackInfo();
    owner.trackInfoTitle = item.title;
    // Null metadata still shows the dialog, with blank artist, album and year.
    if (metadata != null) {
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The shoutcast text is always cleared, and the description always comes from the item.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.loadTrackInfoImage();
    owner.showingTrackInfo = true;
    owner.startTrackInfoNowPlayingTimer();
    owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
