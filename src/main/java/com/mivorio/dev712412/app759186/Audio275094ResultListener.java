package com.mivorio.dev712412.app759186;

final class Audio275094ResultListener implements MetadataFetchTask.ResultListener {
  final Audio275094 owner;
  final AudioItem item;
  
  Audio275094ResultListener(Audio275094 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  public final void onResult(TrackMetadata2 metadata) { this.owner.onTrackMetadataLoaded(this.item, metadata); }
  
  /**
   * Only codes -3 and -1 store the message on the owner; any other code ends in the error toast.
   */
  public final void onError(String url, int code) {
    if ((code != MetadataFetchTask.ERROR_EMPTY_HTML) && (code != MetadataFetchTask.ERROR_BAD_HTML)) {
      // No page at all: dialog 3 goes and a toast says why.
      this.owner.stopMetadataTask();
      new Audio275094ErrorTask(this.owner).run();
      return;
    }
    this.owner.metadataError = url;
    // A bad or empty page: the item's own title and description stand alone.
    this.owner.onTrackMetadataLoaded(this.item, TrackMetadata2.empty());
  }
}
