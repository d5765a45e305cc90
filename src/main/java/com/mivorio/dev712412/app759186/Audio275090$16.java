/*
 * Forwards a metadata fetch result to the outer Audio275090 instance: a result is shown through
 * showTrackInfo, an error of type -1 or -3 stores the returned HTML in lastInvalidHtml, and other
 * error types are ignored.
 */
package com.mivorio.dev712412.app759186;

final class Audio275090$16 implements MetadataFetcher.ResultListener {
    final Audio275090 outer;
    final AudioItem item;

    Audio275090$16(final Audio275090 aVoid, AudioItem itemObj) {
        this.outer = aVoid;
        this.item = itemObj;
    }

    @Override
    public final void onResult(TrackMetadata2 metadata) {

        outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int errType) {
        if (errType != -3) {
            if (errType != -1) {
                return;
            }
        }
        outer.lastInvalidHtml = html;
    }
}
