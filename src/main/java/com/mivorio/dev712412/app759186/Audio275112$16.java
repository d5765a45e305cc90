/*
 * Receives the result of a track metadata lookup for one AudioItem and hands it back to the
 * Audio275112 instance.
 */
package com.mivorio.dev712412.app759186;

final class Audio275112$16 implements LoaderCallbacks.ResultListener{
    final Audio275112 this$0;
    final AudioItem val$item;

    Audio275112$16(final Audio275112 activity, final AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }

    /**
     * Only codes -3 and -1 store the message in trackInfoError; any other code is ignored here.
     */
    @Override
    public final void onError(final String message, final int code) {
        if (code == -3 || code == -1) {
            this.this$0.trackInfoError = message;
        }
    }

    @Override
    public final void onResult(final TrackMetadata2 trackMetadata2) {
        this.this$0.onMetadataResult2(this.val$item, trackMetadata2);
    }
}
