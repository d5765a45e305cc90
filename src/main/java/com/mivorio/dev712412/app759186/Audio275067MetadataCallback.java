/*
 * Receives track metadata for an AudioItem, copies it and the item's title and description into
 * the owner's track-info fields, and opens dialog 2.
 */
package com.mivorio.dev712412.app759186;

final class Audio275067MetadataCallback implements MetadataCallback {
   final Audio275067 owner;
   final AudioItem item;

   Audio275067MetadataCallback(Audio275067 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      // The owner's dialog 3 is removed and its pending track-info request is cleared before the
      // new values are written.
      this.owner.removeDialog(3);
      Audio275067.clearPendingTrackInfo(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      if (metadata != null) {
         this.owner.trackInfoArtist = metadata.artist;
         this.owner.trackInfoAlbum = metadata.album;
         this.owner.trackInfoYear = metadata.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // The fields are refreshed before showingTrackInfo is set and dialog 2 opens, so the dialog
      // is built from the new values.
      Audio275067.refreshTrackInfo(this.owner);
      this.owner.showingTrackInfo = true;
      Audio275067.resetTrackInfoState(this.owner);
      this.owner.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
