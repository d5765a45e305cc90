/*
 * Runnable that loads the given item's title and description into the owner's track-info fields,
 * clears the rest, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275053ShowInfoTask implements Runnable
{
   final Audio275053 owner;
   final AudioItem item;

   Audio275053ShowInfoTask(Audio275053 audio, AudioItem audioItem)
   {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      owner.clearTrackInfoRequest();
      owner.removeTrackInfoDialog();
      owner.trackInfoTitle = this.item.title;
      // Blanking these keeps values from an earlier track from showing beside this item.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = this.item.description;
      owner.resetTrackInfoScroll();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
