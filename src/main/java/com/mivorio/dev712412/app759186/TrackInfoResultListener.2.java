package com.mivorio.dev712412.app759186;

/**
 * Forwards a metadata result for the captured item to Audio275073.
 */
final class TrackInfoResultListener implements LoaderCallbacks.ResultListener {
    final Audio275073 this$0;
    final AudioItem val$item;

    TrackInfoResultListener(Audio275073 audio275073, AudioItem audioitem)
    {
        this$0 = audio275073;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata2 trackmetadata2)
    {
        Audio275073.access$3100(this$0, val$item, trackmetadata2);
    }

    // Only error codes -3 and -1 mark the URL as bad
    @Override
    public final void onError(String url, int errorCode)
    {
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        }
        // Stores the URL passed to onError for later comparison by Audio275073.
        this$0.lastBadTrackInfoUrl = url;
    }
}
