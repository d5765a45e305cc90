package com.mivorio.dev712412.app759186;

final class Audio275107ResultListener implements MetadataFetchTask.ResultListener
{

  final Audio275107 this$0;
  final AudioItem val$item;

  Audio275107ResultListener(Audio275107 audio, AudioItem audioitem)
  {
    this$0 = audio;
    val$item = audioitem;
  }

  @Override
  public final void onResult(TrackMetadata2 streamMetadata)
  {
    this$0.showTrackInfo(val$item, streamMetadata);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only codes -1 and -3 keep the failure text in lastBadHtml, and the stream shows without
    // figures; -2 and every other code drop it and show the error toast.
    switch (i)
    {
      case -2:
      default:
        this$0.clearTrackInfoFields();
        new Audio275107ErrorTask(this$0).run();
        return;

      case -3:
      case -1:
    	  this$0.lastBadHtml = s;
        this$0.showTrackInfo(val$item, TrackMetadata2.empty());
        return;
    }
  }
}
