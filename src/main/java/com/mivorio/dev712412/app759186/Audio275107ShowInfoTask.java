package com.mivorio.dev712412.app759186;

final class Audio275107ShowInfoTask implements Runnable
{

  final Audio275107 this$0;
  final AudioItem val$item;

  Audio275107ShowInfoTask(Audio275107 audio, AudioItem audioitem)
  {
    this$0 = audio;
    val$item = audioitem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfoFields();
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.updateTrackInfoLayout();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
    // The analytics label separates this path from the metadata path.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
