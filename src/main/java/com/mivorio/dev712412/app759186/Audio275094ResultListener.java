package com.mivorio.dev712412.app759186;

final class Audio275094ResultListener implements MetadataFetchTask.ResultListener {
  final Audio275094 owner;
  final AudioItem item;
  
  Audio275094ResultListener(Audio275094 paramAudio275094, AudioItem paramAudioItem) {
    this.owner = paramAudio275094;
    this.item = paramAudioItem;
  }
  
  public final void onResult(TrackMetadata2 paramTrackMetadata2) { this.owner.onTrackMetadataLoaded(this.item, paramTrackMetadata2); }
  
  /**
   * Only codes -3 and -1 store the message on the owner; any other code ends in the error toast.
   */
  public final void onError(String paramString, int paramInt) {
    if ((paramInt != -3) && (paramInt != -1)) {
      // No page at all: dialog 3 goes and a toast says why.
      this.owner.stopMetadataTask();
      new Audio275094ErrorTask(this.owner).run();
      return;
    }
    this.owner.metadataError = paramString;
    // A bad or empty page: the item's own title and description stand alone.
    this.owner.onTrackMetadataLoaded(this.item, TrackMetadata2.empty());
  }
}
