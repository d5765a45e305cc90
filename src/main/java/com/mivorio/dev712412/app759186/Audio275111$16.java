package com.mivorio.dev712412.app759186;

/**
 * Forwards metadata results for val$item to outer.
 */
final class Audio275111$16 implements MetadataRetriever.ResultListener {

    final Audio275111 outer;
    final AudioItem val$item;

    Audio275111$16(Audio275111 audio275111, AudioItem audioitem) {
        super();
        outer = audio275111;
        val$item = audioitem;
    }

    @Override
    public final void onResult(RetrievedTrackInfo result) {
        Audio275111.access$3100(outer, val$item, result);
    }

    @Override
    public final void onStatus(String trackPath, int resultCode) {
        // Only result codes -3 and -1 record the path in failedTrackPath; other codes are ignored.
        if (resultCode == -3 || resultCode == -1) {
            outer.failedTrackPath = trackPath;
        }
    }
}
