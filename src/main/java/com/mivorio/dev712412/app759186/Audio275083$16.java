/*
 * Forwards fetched metadata for the captured item to audio.showTrackInfo; on error codes -3 and -1
 * it records the URL in audio.lastBadTrackUrl.
 */
package com.mivorio.dev712412.app759186;

final class Audio275083$16 implements MetadataFetchTask.ResultListener
{
    final Audio275083 audio;
    final AudioItem item;

    Audio275083$16(Audio275083 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 trackInfo)
    {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Any other error code leaves lastBadTrackUrl unchanged.
        switch (errorCode)
        {
            case -3:
            case -1:
                audio.lastBadTrackUrl = url;
                break;
        }
    }
}
