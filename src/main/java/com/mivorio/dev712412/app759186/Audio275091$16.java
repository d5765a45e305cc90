package com.mivorio.dev712412.app759186;

/**
 * Forwards metadata results to the activity and records only some error messages.
 */
final class Audio275091$16 implements LoaderCallbacks.ResultListener
{
	final AudioItem item;
	final Audio275091 outer;
	
	Audio275091$16(Audio275091 audio, AudioItem audioItem)
	{
		this.outer = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void onResult(TrackMetadata2 result)
	{
		Audio275091.access$3100(this.outer, this.item, result);
	}
	
	@Override
	public final void onError(String message, int code)
	{
		switch (code)
		{
		// Codes other than -1 and -3 are ignored and leave metadataError unchanged.
		default: 
			return;
		case -1: 
		case -3: 
			this.outer.metadataError = message;
			return;
		}
	}
}
