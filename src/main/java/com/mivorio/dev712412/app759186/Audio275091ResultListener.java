package com.mivorio.dev712412.app759186;

/**
 * Forwards metadata results to the activity and records only some error messages.
 */
final class Audio275091ResultListener implements MetadataFetchTask.ResultListener
{
	final AudioItem item;
	final Audio275091 outer;
	
	Audio275091ResultListener(Audio275091 audio, AudioItem audioItem)
	{
		this.outer = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void onResult(TrackMetadata2 result)
	{
		Audio275091.showTrackInfo(this.outer, this.item, result);
	}
	
	@Override
	public final void onError(String message, int code)
	{
		switch (code)
		{
		// Codes other than -1 and -3 leave metadataError unchanged: there was no page at all, so
		// dialog 3 goes and a toast says why.
		default: 
			Audio275091.clearTrackInfo(this.outer);
			new Audio275091ErrorTask(this.outer).run();
			return;
		case MetadataFetchTask.ERROR_BAD_HTML: 
		case MetadataFetchTask.ERROR_EMPTY_HTML: 
			this.outer.metadataError = message;
			// A bad or empty page: the item's own title and description stand alone.
			Audio275091.showTrackInfo(this.outer, this.item, TrackMetadata2.empty());
			return;
		}
	}
}
