/*
 * Shows track info for an AudioItem without metadata: only its title and description, with the
 * other fields blank. The analytics label marks this as the error path.
 */
package com.mivorio.dev712412.app759186;

final class Audio275067ShowInfoTask implements Runnable {
   final Audio275067 owner;
   final AudioItem item;

   Audio275067ShowInfoTask(Audio275067 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio275067.clearPendingTrackInfo(this.owner);
      // Unlike the metadata callback, this resets the track-info state before the fields are
      // assigned.
      Audio275067.resetTrackInfoState(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio275067.refreshTrackInfo(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
