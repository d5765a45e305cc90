package com.mivorio.dev712412.app759186;

/**
 * Track load callback
 */
final class TrackLoadCallback implements MetadataFetchTask.ResultListener {
    final AudioItem item;
    final Audio275076 owner;

    TrackLoadCallback(Audio275076 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 metadatas) {
        owner.showTrackInfo(item, metadatas);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the HTML in lastBadHtml.
        if (error == -3 || error == -1) {
            owner.lastBadHtml = html;
            // A bad or empty page: the item's own title and description stand alone.
            owner.showTrackInfo(item, TrackMetadata2.empty());
        } else {
            // No page at all: dialog 3 goes and a toast says why.
            owner.clearTrackInfoState();
            new Audio275076.TrackInfoFailureTask(owner).run();
        }
    }
}
