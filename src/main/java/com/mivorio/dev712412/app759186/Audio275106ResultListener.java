package com.mivorio.dev712412.app759186;

final class Audio275106ResultListener implements MetadataFetchTask.ResultListener {
    final Audio275106 audio;
    final AudioItem item;

    Audio275106ResultListener(com.mivorio.dev712412.app759186.Audio275106 outer, AudioItem audioItem) {
        audio = outer;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata2 trackMetadata) {
        Audio275106.showTrackInfo(audio, item, trackMetadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -1 and -3 store the message as the track info error, and the stream shows
        // without figures. Any other code shows the error toast.
        switch (code) {
            case MetadataFetchTask.ERROR_BAD_HTML:
            case MetadataFetchTask.ERROR_EMPTY_HTML:
                audio.trackInfoError = message;
                Audio275106.showTrackInfo(audio, item, TrackMetadata2.empty());
                break;
            default:
                Audio275106.clearTrackInfo(audio);
                new Audio275106ErrorTask(audio).run();
        }

        return;
    }
}
