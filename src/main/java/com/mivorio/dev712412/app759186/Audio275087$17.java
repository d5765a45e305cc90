/*
 * When metadata arrives for an AudioItem, fills the owning Audio275087's track fields from it and
 * from the item, marks track info available, and swaps dialog 3 for dialog 2 before logging an
 * analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275087$17
  implements MetadataCallback
{
  final Audio275087 this$0;
  final AudioItem item;

  Audio275087$17(Audio275087 paramAudio275087, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio275087;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
  {
    this.this$0.removeDialog(3);
    Audio275087.access$4900(this.this$0);
    this.this$0.trackTitle = this.item.title;
    // A null metadata sets artist, album and genre to empty strings, so values from an earlier
    // track are not shown.
    if (paramTrackMetadata != null)
    {
      this.this$0.trackArtist = paramTrackMetadata.artist;
      this.this$0.trackAlbum = paramTrackMetadata.album;
      this.this$0.trackGenre = paramTrackMetadata.genre;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    }
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.item.description;
    Audio275087.access$4700(this.this$0);
    this.this$0.trackInfoAvailable = true;
    Audio275087.access$5200(this.this$0);
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
