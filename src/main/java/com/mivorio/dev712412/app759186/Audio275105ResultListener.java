package com.mivorio.dev712412.app759186;

final class Audio275105ResultListener implements MetadataFetchTask.ResultListener
{
    final Audio275105 audio;
    final AudioItem item;

    Audio275105ResultListener(final Audio275105 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata2 metadata) {
        Audio275105.showTrackInfo(this.audio, this.item, metadata);
    }

    /**
     * Only codes -3 and -1 store the message, and the stream shows without figures. Other codes
     * leave the existing metadataErrorMessage unchanged and show the error toast.
     */
    @Override
    public final void onError(final String message, final int code) {
        switch (code) {
            case MetadataFetchTask.ERROR_EMPTY_HTML:
            case MetadataFetchTask.ERROR_BAD_HTML:
                this.audio.metadataErrorMessage = message;
                Audio275105.showTrackInfo(this.audio, this.item, TrackMetadata2.empty());
                break;
            default:
                Audio275105.clearTrackInfo(this.audio);
                new Audio275105ErrorTask(this.audio).run();
        }
    }
}
