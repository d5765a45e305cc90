/*
 * Takes retrieved metadata for an AudioItem, fills the owner's track-info fields from it and the
 * item, then swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275094MetadataCallback implements MetadataCallback {
  final Audio275094 owner;
  final AudioItem item;
  
  Audio275094MetadataCallback(Audio275094 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  public final void onMetadata(TrackMetadata metadata) {
    this.owner.removeDialog(3);
    this.owner.stopMetadataTask();
    this.owner.trackTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and genre blank rather than null.
    if (metadata != null) {
      this.owner.trackArtist = metadata.artist;
      this.owner.trackAlbum = metadata.album;
      this.owner.trackGenre = metadata.genre;
    } else {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackGenre = "";
    }
    this.owner.trackComment = "";
    this.owner.trackDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.trackInfoShown = true;
    this.owner.releaseMetadataRetriever();
    this.owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
