package com.mivorio.dev712412.app759186;

final class Audio275093ResultListener implements MetadataFetchTask.ResultListener {
    final Audio275093 audio;
    final AudioItem item;

    Audio275093ResultListener(final Audio275093 audio275093, final AudioItem val$item) {
        this.audio = audio275093;
        this.item = val$item;
    }

    @Override
    public final void onResult(final TrackMetadata2 trackMetadata2) {
        Audio275093.showTrackInfo(this.audio, this.item, trackMetadata2);
    }

    @Override
    public final void onError(final String lastBadHtmlUrl, final int n) {
        // Only error codes -3 and -1 record the failing URL on the activity; every other code is
        // ignored.
        if(n == -3 || n == -1){
            this.audio.lastBadHtmlUrl = lastBadHtmlUrl;
            // A bad or empty page: the item's own title and description stand alone.
            Audio275093.showTrackInfo(this.audio, this.item, TrackMetadata2.empty());
            return;
        }
        // No page at all: dialog 3 goes and a toast says why.
        Audio275093.clearTrackInfo(this.audio);
        new Audio275093ErrorTask(this.audio).run();
    }
}
