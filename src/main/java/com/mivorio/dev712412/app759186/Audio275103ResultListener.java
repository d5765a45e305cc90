package com.mivorio.dev712412.app759186;

final class Audio275103ResultListener implements MetadataFetchTask.ResultListener {
    final Audio275103 audio;
    final AudioItem item;

    Audio275103ResultListener(Audio275103 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata2 metadata) {
        Audio275103.handleMetadataResult(this.audio, this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the url; the stream shows without figures. Any other
        // code is a failed connection: the error toast shows.
        if (errorCode == MetadataFetchTask.ERROR_EMPTY_HTML || errorCode == MetadataFetchTask.ERROR_BAD_HTML) {
            this.audio.metadataErrorUrl = url;
            Audio275103.handleMetadataResult(this.audio, this.item, TrackMetadata2.empty());
        } else {
            Audio275103.clearTrackInfo(this.audio);
            new Audio275103ErrorTask(this.audio).run();
        }
    }
}
