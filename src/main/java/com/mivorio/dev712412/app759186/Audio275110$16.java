/*
 * Metadata listener bound to an Audio275110 and an AudioItem: it passes fetched metadata to
 * Audio275110.access$3100.
 */
package com.mivorio.dev712412.app759186;

final class
        Audio275110$16
	implements MetadataFetchTask.ResultListener
{
	
	Audio275110$16(Audio275110 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void
	onMetadataFetched(TrackMetadata2 metadata)
	{
		Audio275110.access$3100(audio, item, metadata);
	}

	@Override
	public final void
	onError(String message, int code)
	{
		// Only error codes -3 and -1 store the message in metadataError; any other code is
		// ignored.
		if(code != -3)
		{
			if(code != -1)
				return;
		}
		audio.metadataError = message;
	}
	
	final Audio275110
	audio;
	final AudioItem
	item;
}
