package com.mivorio.dev712412.app759186;

final class Audio275103$16 implements LoaderCallbacks.ResultListener {
    final Audio275103 audio;
    final AudioItem item;

    Audio275103$16(Audio275103 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataResult(TrackMetadata2 metadata) {
        Audio275103.handleMetadataResult(this.audio, this.item, metadata);
    }

    @Override
    public final void onMetadataError(String url, int errorCode) {
        // Only error codes -3 and -1 record the url. All other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.metadataErrorUrl = url;
        }
    }
}
