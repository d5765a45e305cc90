package com.mivorio.dev712412.app759186;

final class Audio275053$17 implements MetadataCallback
{
   final Audio275053 owner;
   final AudioItem item;

   Audio275053$17(Audio275053 audio, AudioItem audioItem)
   {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onMetadataRetrieved(TrackMetadata metadata)
   {
      owner.removeDialog(3);
      Audio275053.access$4900(owner);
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
      Audio275053.access$4700(owner);
      owner.showingTrackInfo = true;
      Audio275053.access$5200(owner);
      owner.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
