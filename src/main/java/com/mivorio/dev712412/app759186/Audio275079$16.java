/*
 * Listener that forwards fetched track metadata and its AudioItem to the outer class, and on
 * failure keeps the message only for codes -3 and -1.
 */
package com.mivorio.dev712412.app759186;

final class Audio275079$16 implements LoaderCallbacks.ResultListener {
    final Audio275079 outer;
    final AudioItem item;
    Audio275079$16(final Audio275079 this$0, final AudioItem audioItem) {
        super();
        this.outer = this$0;
        this.item = audioItem;
    }
    
    @Override
    public final void onResult(final TrackMetadata2 trackMetadata) {
        Audio275079.access$3100(this.outer, this.item, trackMetadata);
    }
    
    @Override
    public final void onFailure(final String s, final int n) {
        // Any other failure code is ignored, leaving metadataErrorMessage as it was.
        switch (n) {
            case -3:
            case -1: {
                this.outer.metadataErrorMessage = s;
                break;
            }
            default: {}
        }
    }
}
