/*
 * Closes dialog 3, then shows dialog 2 for one item using only its title and description, leaving
 * artist, album, year and shoutcast fields blank, and logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev712412.app759186;

final class Audio275096$18 implements Runnable {
  final Audio275096 owner;
  final AudioItem item;
  
  Audio275096$18(Audio275096 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.finishLoadingTrackInfo();
    owner.startTrackInfoNowPlayingTimer();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.loadTrackInfoImage();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
