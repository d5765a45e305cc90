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
    public final void onError(String url, int error) {
        // Only ERROR_EMPTY_HTML and ERROR_BAD_HTML keep the stream url in lastBadHtml.
        if (error == MetadataFetchTask.ERROR_EMPTY_HTML || error == MetadataFetchTask.ERROR_BAD_HTML) {
            owner.lastBadHtml = url;
            // A bad or empty page: the item's own title and description stand alone.
            owner.showTrackInfo(item, TrackMetadata2.empty());
        } else {
            // No page at all: dialog 3 goes and a toast says why.
            owner.clearTrackInfoState();
            new Audio275076.TrackInfoFailureTask(owner).run();
        }
    }
}
