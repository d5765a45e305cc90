/*
 * Passes the result of a metadata fetch for one audio item to Audio275052: metadata goes to
 * showTrackInfo, and only error codes -3 or -1 store the error text in lastBad7Html.
 */
package com.mivorio.dev712412.app759186;

final class Audio275052$16 implements MetadataFetchTask.ResultListener
{
    Audio275052$16(Audio275052 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 trackmetadata2)
    {
        audio.showTrackInfo(item, trackmetadata2);
    }

    @Override
    public final void onError(String err, int flags)
    {
        if (flags == -3 || flags == -1)
        {
            audio.lastBad7Html = err;
        }
    }

    final Audio275052 audio;
    final AudioItem item;
}
