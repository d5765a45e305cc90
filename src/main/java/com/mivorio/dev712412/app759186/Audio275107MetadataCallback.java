package com.mivorio.dev712412.app759186;

final class Audio275107MetadataCallback implements MetadataCallback
{

  final Audio275107 this$0;
  final AudioItem val$item;

  Audio275107MetadataCallback(Audio275107 audio, AudioItem audioitem)
  {
    this$0 = audio;
    val$item = audioitem;
  }

  @Override
  public final void onMetadata(TrackMetadata trackmetadata)
  {
    // Dialog 3 is removed before the track info dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.clearTrackInfoFields();
    this$0.trackInfoTitle = val$item.title;
    // With no metadata, artist, album and year are set to empty strings, so no values from an
    // earlier track stay on screen.
    if (trackmetadata != null)
    {
      this$0.trackInfoArtist = trackmetadata.artist;
      this$0.trackInfoAlbum = trackmetadata.album;
      this$0.trackInfoYear = trackmetadata.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    // All fields are set before the layout is refreshed and dialog 2 is shown, so the dialog reads
    // the new values.
    this$0.updateTrackInfoLayout();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
