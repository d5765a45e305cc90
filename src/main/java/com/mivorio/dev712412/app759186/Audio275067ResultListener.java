/*
 * Forwards one audio item's metadata fetch outcome to the owning screen: a result goes to
 * applyTrackMetadata with the item, while an error only records its message when its code is empty
 * or bad HTML.
 */
package com.mivorio.dev712412.app759186;

final class Audio275067ResultListener implements MetadataFetchTask.ResultListener {
   final Audio275067 owner;
   final AudioItem item;

   Audio275067ResultListener(Audio275067 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(TrackMetadata2 metadata) {
      Audio275067.applyTrackMetadata(this.owner, item, metadata);
   }

   @Override
   public final void onError(String message, int error) {
      // Only error codes -3 and -1 keep the message in lastBadHtml; every other code is ignored.
      if (error != MetadataFetchTask.ERROR_EMPTY_HTML && error != MetadataFetchTask.ERROR_BAD_HTML) {
         return;
      }
      // Each qualifying error overwrites the previous message, so only the latest one is kept.
      this.owner.lastBadHtml = message;
   }
}
