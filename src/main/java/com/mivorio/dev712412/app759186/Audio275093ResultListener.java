package com.mivorio.dev712412.app759186;

final class Audio275093ResultListener implements MetadataFetchTask.ResultListener {
    final Audio275093 audio;
    final AudioItem item;

    Audio275093ResultListener(final Audio275093 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata2 metadata) {
        Audio275093.showTrackInfo(this.audio, this.item, metadata);
    }

    @Override
    public final void onError(final String lastBadHtmlUrl, final int code) {
        // Only error codes -3 and -1 record the failing URL on the activity; every other code is
        // ignored.
        if(code == MetadataFetchTask.ERROR_EMPTY_HTML || code == MetadataFetchTask.ERROR_BAD_HTML){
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
