package com.mivorio.dev712412.app759186;

final class Audio275106$16 implements MetadataFetchTask.ResultListener {
    final Audio275106 audio;
    final AudioItem item;

    Audio275106$16(com.mivorio.dev712412.app759186.Audio275106 outer, AudioItem audioItem) {
        audio = outer;
        item = audioItem;
    }

    @Override
    public final void onMetadataFetched(FetchedTrackMetadata trackMetadata) {
        Audio275106.access$3100(audio, item, trackMetadata);
    }

    @Override
    public final void onError(String s, int i1) {
        // Only error codes -1 and -3 store the message as the track info error. Any other code is
        // ignored.
        switch (i1) {
            case -1:
            case -3:
                audio.trackInfoError = s;
        }

        return;
    }
}
