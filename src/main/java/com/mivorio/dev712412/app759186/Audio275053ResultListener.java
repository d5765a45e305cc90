/*
 * Passes a stream metadata fetch's outcome back to the owner for one audio item. A result goes,
 * together with that item, to owner.showTrackInfo. An error opens no dialog and shows nothing
 * here.
 */
package com.mivorio.dev712412.app759186;

final class Audio275053ResultListener implements MetadataFetchTask.ResultListener
{
   final Audio275053 owner;
   final AudioItem item;

   Audio275053ResultListener(Audio275053 audio, AudioItem audioItem)
   {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onResult(TrackMetadata2 metadata)
   {
      this.owner.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String message, int code)
   {
      // Only codes -3 and -1 store the message in lastBadTrackInfoHtml; other errors are dropped.
      if(code == MetadataFetchTask.ERROR_EMPTY_HTML || code == MetadataFetchTask.ERROR_BAD_HTML)
         this.owner.lastBadTrackInfoHtml = message;

   }
}
