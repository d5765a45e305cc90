package com.mivorio.dev712412.app759186;

/**
 * Track load callback
 */
final class TrackLoadCallback implements LoaderCallbacks.ResultListener {
    final AudioItem item;
    final Audio275076 owner;

    TrackLoadCallback(Audio275076 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onPlaylistResult(TrackMetadata2 metadatas) {
        owner.showTrackInfo(item, metadatas);
    }

    @Override
    public final void onErrorResult(String html, int error) {
        // Only error codes -3 and -1 keep the HTML in lastBadHtml. Other errors are dropped
        // without effect.
        if (error == -3 || error == -1) {
            owner.lastBadHtml = html;
        }
    }
}
