/*
 * Receives the result of a metadata fetch for one play item held together with its outer
 * Audio275082. Error codes -3 and -1 record the content type, and a result shows that item's track
 * info.
 */
package com.mivorio.dev712412.app759186;

/*package*/ final class Audio275082$16 implements MetadataFetchTask.ResultListener {
  final Audio275082 this$0;
  final AudioItem val$playItem;
  
  /*package*/ Audio275082$16(Audio275082 outer, AudioItem playItem) {
    this$0 = outer;
    val$playItem = playItem;
  }
  
  @Override
  public final void onError(String contentType, int error) {
  	// Any other error code is ignored and leaves lastBadHtml unchanged.
  	if (error == -3 || error == -1) {
	  	this$0.lastBadHtml = contentType;
  	}
  }
  
  @Override
  public final void onResult(FetchedTrackMetadata trackMetadata) {
    this$0.showTrackInfo(val$playItem, trackMetadata);
  }
}
