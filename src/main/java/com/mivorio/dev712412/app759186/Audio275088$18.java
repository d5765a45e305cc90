/*
 * Replaces dialog 3 with dialog 2 showing only the item's title and description after two
 * outer-class calls, then logs a "Show Track Info" analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275088$18
  implements Runnable
{
  final Audio275088 this$0;
  final AudioItem item;

  Audio275088$18(Audio275088 this$0, AudioItem item)
  {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio275088.access$4900(this$0);
    Audio275088.access$5200(this$0);
    this$0.trackInfoTitle = item.title;
    // Cleared so no values from an earlier track remain in the info dialog.
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Audio275088.access$4700(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
