package com.mivorio.dev712412.app759186;

final class Audio275107$16 implements StreamMetadataFetcher.Listener
{

  final Audio275107 this$0;
  final AudioItem val$item;

  Audio275107$16(Audio275107 audio, AudioItem audioitem)
  {
    this$0 = audio;
    val$item = audioitem;
  }

  @Override
  public final void onStreamMetadata(StreamMetadata streamMetadata)
  {
    this$0.showTrackInfo(val$item, streamMetadata);
  }

  @Override
  public final void onFailure(String s, int i)
  {
    // Only codes -1 and -3 keep the failure text in lastBadHtml; -2 and every other code drop it.
    switch (i)
    {
      case -2:
      default:
        return;

      case -3:
      case -1:
    	  this$0.lastBadHtml = s;
        return;
    }
  }
}
