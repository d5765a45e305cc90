package com.mivorio.dev712412.app759186;

final class TrackInfoResultListener
        implements LoaderCallbacks.ResultListener {
    final Audio275078 owner;

    final AudioItem item;

    TrackInfoResultListener(Audio275078 paramAudio,
                                   final AudioItem audioItem) {
        owner = paramAudio;

        item = audioItem;
    }

    @Override
    public final void onResult(final TrackMetadata2 metadata2) {
        Audio275078.access$3100(owner, item,
                metadata2);
    }

    @Override
    public final void onError(final String errorMessage, final int status) {
        // Only statuses -3 and -1 record the message in owner.lastError; every other status is
        // ignored.
        switch (status) {
        case -3:
        case -1:
            owner.lastError = errorMessage;
            break;
        }
    }
}
