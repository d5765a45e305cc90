package com.mivorio.dev712412.app759186;

final class Audio275107ResultListener implements MetadataFetchTask.ResultListener
{

  final Audio275107 owner;
  final AudioItem item;

  Audio275107ResultListener(Audio275107 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata2 streamMetadata)
  {
    owner.showTrackInfo(item, streamMetadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -1 and -3 keep the failure text in lastBadHtml, and the stream shows without
    // figures; -2 and every other code drop it and show the error toast.
    switch (code)
    {
      case MetadataFetchTask.ERROR_CONNECTION:
      default:
        owner.clearTrackInfoFields();
        new Audio275107ErrorTask(owner).run();
        return;

      case MetadataFetchTask.ERROR_EMPTY_HTML:
      case MetadataFetchTask.ERROR_BAD_HTML:
    	  owner.lastBadHtml = url;
        owner.showTrackInfo(item, TrackMetadata2.empty());
        return;
    }
  }
}
