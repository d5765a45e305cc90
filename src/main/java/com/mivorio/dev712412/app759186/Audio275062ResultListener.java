/*
 * Forwards the outcome of a stream metadata fetch to the owner activity. A result is shown as
 * track info for the held item, and an empty or bad page error stores the failing location on the
 * owner.
 */
package com.mivorio.dev712412.app759186;

final class Audio275062ResultListener implements MetadataFetchTask.ResultListener {
    final Audio275062 owner;
    final AudioItem item;

    Audio275062ResultListener(final Audio275062 audio, final AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final TrackMetadata2 metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 are recorded as the metadata error. Any other code is ignored.
        if (code != MetadataFetchTask.ERROR_EMPTY_HTML && code != MetadataFetchTask.ERROR_BAD_HTML) {
            return;
        }
        // The stored value is the url the fetch reports, which need not equal item.uri.
        owner.metadataError = url;
    }
}
