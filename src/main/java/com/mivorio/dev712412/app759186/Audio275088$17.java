package com.mivorio.dev712412.app759186;

final class Audio275088$17
  implements MetadataCallback
{
  final Audio275088 this$0;
  final AudioItem item;

  Audio275088$17(Audio275088 this$0, AudioItem item)
  {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this$0.removeDialog(3);
    Audio275088.access$4900(this$0);
    this$0.trackInfoTitle = item.title;
    // With no metadata the fields are blanked, so values from a previously shown track cannot
    // remain.
    if (metadata != null)
    {
      this$0.trackInfoArtist = metadata.artist;
      this$0.trackInfoAlbum = metadata.album;
      this$0.trackInfoYear = metadata.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // The Shoutcast field is always empty on this path.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Audio275088.access$4700(this$0);
    // The flag is set before showDialog(2), so the dialog is built with it already true.
    this$0.showingTrackInfo = true;
    Audio275088.access$5200(this$0);
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
