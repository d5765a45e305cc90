/*
 * Fills the outer Audio275082's track-info fields from the captured play item and the delivered
 * metadata, then shows dialog 2 and logs an analytics event. Title and description always come
 * from the play item; artist, album and year come from the metadata, or are blank when it is null.
 */
package com.mivorio.dev712412.app759186;

/*package*/ final class Audio275082$17 implements MetadataCallback {
  final Audio275082 this$0;
  final AudioItem val$playItem;
  
  /*package*/ Audio275082$17(Audio275082 outer, AudioItem playItem) {
    this$0 = outer;
    val$playItem = playItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata trackMetadata) {
    // Dialog 3 is removed and old values are cleared before the new fields are set, and the fields
    // are filled before refreshTrackInfo and showDialog run.
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.trackInfoTitle = val$playItem.title;
    if (trackMetadata != null) {
      this$0.trackInfoArtist = trackMetadata.artist;
      this$0.trackInfoAlbum = trackMetadata.album;
      this$0.trackInfoYear = trackMetadata.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$playItem.description;
    this$0.refreshTrackInfo();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
