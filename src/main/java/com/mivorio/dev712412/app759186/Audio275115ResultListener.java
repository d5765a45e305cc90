package com.mivorio.dev712412.app759186;

/**
 * This listener carries the item whose metadata was requested and hands the result back to the
 * activity.
 */
final class Audio275115ResultListener implements MetadataFetchTask.ResultListener {
	final AudioItem item;
	final Audio275115 outer;

	Audio275115ResultListener(Audio275115 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata2 metadata) {
		Audio275115.showTrackInfo(outer, item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -1 and -3 record the failed URL, and the stream shows without figures.
		// All other codes show the error toast.
		if (errorCode == MetadataFetchTask.ERROR_BAD_HTML || errorCode == MetadataFetchTask.ERROR_EMPTY_HTML)
		{
		    // Remember the URL of the track that failed
			outer.lastFailedTrackUrl = url;
			Audio275115.showTrackInfo(outer, item, TrackMetadata2.empty());
		}
		else
		{
			Audio275115.clearTrackInfo(outer);
			new Audio275115ErrorTask(outer).run();
		}
	}
}
