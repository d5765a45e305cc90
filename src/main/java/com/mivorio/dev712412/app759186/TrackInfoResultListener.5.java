package com.mivorio.dev712412.app759186;

/**
 * Receives the result of fetching a track's metadata.
 */
final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio275080 audio;
    final AudioItem item;

    TrackInfoResultListener(final Audio275080 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onResult(final TrackMetadata2 metadata) {
        Audio275080.access$3100(this.audio, this.item, metadata);
    }

    /**
     * Any other error code leaves trackInfoMessage as it was, so it may still hold text from an
     * earlier track.
     */
    @Override
    public void onStatus(String result, int errorCode) {

        // Only the codes -1 and -3 keep the message.
        switch (errorCode) {
            case -1:
            case -3:
                this.audio.trackInfoMessage = result;
                break;
        }
    }
}
