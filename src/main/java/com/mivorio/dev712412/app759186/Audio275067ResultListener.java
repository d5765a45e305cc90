package com.mivorio.dev712412.app759186;

final class Audio275067ResultListener implements MetadataFetchTask.ResultListener {
   final Audio275067 this$0;
   final AudioItem val$item;

   Audio275067ResultListener(Audio275067 audio275067, AudioItem audioItem) {
      this.this$0 = audio275067;
      this.val$item = audioItem;
   }

   @Override
   public final void onResult(TrackMetadata2 metadata) {
      Audio275067.applyTrackMetadata(this.this$0, val$item, metadata);
   }

   @Override
   public final void onError(String message, int error) {
      // Only error codes -3 and -1 keep the message in lastBadHtml; every other code is ignored.
      if (error != -3 && error != -1) {
         return;
      }
      this.this$0.lastBadHtml = message;
   }
}
