package com.mivorio.dev712412.app759186;

/**
 * Forwards metadata results for item to outer.
 */
final class Audio275111ResultListener implements MetadataFetchTask.ResultListener {

    final Audio275111 outer;
    final AudioItem item;

    Audio275111ResultListener(Audio275111 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 result) {
        Audio275111.showTrackInfo(outer, item, result);
    }

    @Override
    public final void onError(String trackPath, int resultCode) {
        // Only result codes -3 and -1 record the path in failedTrackPath, and the stream shows
        // without figures; other codes show the error toast.
        if (resultCode == MetadataFetchTask.ERROR_EMPTY_HTML || resultCode == MetadataFetchTask.ERROR_BAD_HTML) {
            outer.failedTrackPath = trackPath;
            Audio275111.showTrackInfo(outer, item, TrackMetadata2.empty());
        } else {
            Audio275111.clearTrackInfo(outer);
            new Audio275111ErrorTask(outer).run();
        }
    }
}
