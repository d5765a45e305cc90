/*
 * Forwards fetched metadata, with its item, to audio.updateTrackInfoAsync. On an error it records
 * the URL in audio.lastBadUrl only for codes -1 and -3, and ignores every other code.
 */
package com.mivorio.dev712412.app759186;

final class TrackInfoResultListener implements TrackMetadataFetcher.ResultListener
{
	final Audio275084 audio;
    final AudioItem item;
	
	TrackInfoResultListener(final Audio275084 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata2 trackMetadata2)
    {
        audio.updateTrackInfoAsync(item, trackMetadata2);
    }
	
	@Override
	public final void onError(String url, int errorDetected)
    {
		if (errorDetected == -1 || errorDetected == -3)
		{
	    	audio.lastBadUrl = url;
		}
    }
}
