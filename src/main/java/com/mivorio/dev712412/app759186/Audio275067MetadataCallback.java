package com.mivorio.dev712412.app759186;

final class Audio275067MetadataCallback implements MetadataCallback {
   final Audio275067 this$0;
   final AudioItem val$item;

   Audio275067MetadataCallback(Audio275067 audio275067, AudioItem audioItem) {
      this.this$0 = audio275067;
      this.val$item = audioItem;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
      this.this$0.removeDialog(3);
      Audio275067.clearPendingTrackInfo(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // Without metadata, artist, album and year become empty strings rather than null, so the
      // dialog shows blanks.
      if (metadata != null) {
         this.this$0.trackInfoArtist = metadata.artist;
         this.this$0.trackInfoAlbum = metadata.album;
         this.this$0.trackInfoYear = metadata.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      // Always blank on this path; only the item's own title and description are used.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio275067.refreshTrackInfo(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio275067.resetTrackInfoState(this.this$0);
      this.this$0.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
