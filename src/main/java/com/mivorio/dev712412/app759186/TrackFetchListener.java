/*
 * Hands a successful TrackMetadata2 result, with its AudioItem, to the owner through access$3100;
 * on error it stores the message in owner.trackInfoError only for codes -3 and -1.
 */
package com.mivorio.dev712412.app759186;

// Track metadata listener
final class TrackFetchListener implements TrackInfoFetcher.ResultListener
{
    final Audio275063 owner;
    final com.mivorio.dev712412.app759186.AudioItem item;
    
    TrackFetchListener(Audio275063 audio, com.mivorio.dev712412.app759186.AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void onResult(TrackMetadata2 trackMetadata)
    {
        Audio275063.access$3100(owner, item, trackMetadata);
    }
    
    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Any other code leaves trackInfoError unchanged, so an earlier message stays.
        if (errorCode == -3 || errorCode == -1)
        {
            owner.trackInfoError = errorMessage;
        }
    }
}
