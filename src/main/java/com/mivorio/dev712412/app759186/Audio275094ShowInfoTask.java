/*
 * Shows track info from the AudioItem alone, with no metadata: it clears dialog 3 and any pending
 * metadata work, fills only the title and description, blanks every other field, then shows dialog
 * 2 and logs the event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275094ShowInfoTask implements Runnable {
  final Audio275094 owner;
  final AudioItem item;
  
  Audio275094ShowInfoTask(Audio275094 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.stopMetadataTask();
    this.owner.releaseMetadataRetriever();
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackGenre = "";
    this.owner.trackComment = "";
    this.owner.trackDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
