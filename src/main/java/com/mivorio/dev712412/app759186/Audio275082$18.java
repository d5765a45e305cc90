/*
 * Shows track info for the captured play item with only its title and description, leaving artist,
 * album, year and shoutcast blank, then shows dialog 2. The analytics label marks this as the
 * AssetFileDescriptor error path.
 */
package com.mivorio.dev712412.app759186;

/*package*/ final class Audio275082$18 implements Runnable {
  final Audio275082 this$0;
  final AudioItem val$playItem;
  
  /*package*/ Audio275082$18(Audio275082 outer, AudioItem playItem) {
    this$0 = outer;
    val$playItem = playItem;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    // Unlike the metadata callback, prepareTrackInfoDialog runs here before the fields are filled;
    // refreshTrackInfo still comes after them.
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = val$playItem.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$playItem.description;
    this$0.refreshTrackInfo();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
