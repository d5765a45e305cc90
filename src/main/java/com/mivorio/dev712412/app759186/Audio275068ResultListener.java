package com.mivorio.dev712412.app759186;

/**
 * Reports the metadata result for one item back to its Audio275068.
 */
final class Audio275068ResultListener implements MetadataFetchTask.ResultListener {
    final /* synthetic */ Audio275068 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio275068ResultListener(Audio275068 audio275068, AudioItem audioItem) {
        this.this$0 = audio275068;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata2 metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 store the message. Any other error is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.errorText = errorMessage;
        }
    }
}
