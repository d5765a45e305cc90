package com.mivorio.dev712412.app759186;

final class Audio275062ResultListener implements MetadataFetchTask.ResultListener {
    final Audio275062 this$0;
    final AudioItem val$item;

    Audio275062ResultListener(final Audio275062 audio, final AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(final TrackMetadata2 mediaMetadata2) {
        this$0.showTrackInfo(val$item, mediaMetadata2);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 are recorded as the metadata error. Any other code is ignored.
        if (n != -3 && n != -1) {
            return;
        }
        this$0.metadataError = s;
    }
}
