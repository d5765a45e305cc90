/*
 * Fills the owner's track info fields once tag metadata arrives for one audio item, then swaps the
 * progress dialog (id 3) for the info dialog (id 2) and logs the MediaMetadata label. Title and
 * description always come from the item, while artist, album and year come from the metadata.
 */
package com.mivorio.dev712412.app759186;

final class Audio275053MetadataCallback implements MetadataCallback
{
   final Audio275053 owner;
   final AudioItem item;

   Audio275053MetadataCallback(Audio275053 audio, AudioItem audioItem)
   {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata)
   {
      owner.removeDialog(3);
      // The finished request is cleared before any field is filled.
      owner.clearTrackInfoRequest();
      owner.trackInfoTitle = this.item.title;
      // Null metadata still shows dialog 2, with empty artist, album and year.
      if(metadata != null)
      {
         owner.trackInfoArtist = metadata.artist;
         owner.trackInfoAlbum = metadata.album;
         owner.trackInfoYear = metadata.year;
      }
      else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }

      // Cleared on every path because this callback never supplies a shoutcast value.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = this.item.description;
      owner.resetTrackInfoScroll();
      owner.showingTrackInfo = true;
      owner.removeTrackInfoDialog();
      owner.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
