package com.mivorio.dev712412.app759186;

final class Audio275067ShowInfoTask implements Runnable {
   final Audio275067 this$0;
   final AudioItem val$item;

   Audio275067ShowInfoTask(Audio275067 audio275067, AudioItem audioItem) {
      this.this$0 = audio275067;
      this.val$item = audioItem;
   }

   @Override
   public final void run() {
      // Fallback when metadata cannot be read: dialog 2 opens with only the item's title and
      // description.
      this.this$0.removeDialog(3);
      Audio275067.clearPendingTrackInfo(this.this$0);
      // Reset here, before the fields are filled.
      Audio275067.resetTrackInfoState(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio275067.refreshTrackInfo(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      // The label keeps this path distinct from the metadata path in analytics.
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
