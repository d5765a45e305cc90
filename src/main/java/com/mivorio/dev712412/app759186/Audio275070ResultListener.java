package com.mivorio.dev712412.app759186;

final class Audio275070ResultListener implements MetadataFetchTask.ResultListener {
	final Audio275070 activity;
	final AudioItem item;

	Audio275070ResultListener(Audio275070 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 trackMetadata) {
		Audio275070.showTrackInfo(activity, item, trackMetadata);
	}

	@Override
	public final void onError(String url, int error) {
		// Only these error codes record the failing URL.
		switch (error) {
			// Only error codes -3 and -1 store the URL in lastBadUrl; any other code leaves it
			// unchanged.
			case MetadataFetchTask.ERROR_EMPTY_HTML:
			case MetadataFetchTask.ERROR_BAD_HTML:
				activity.lastBadUrl = url;
				// A bad or empty page: the item's own title and description stand alone.
				Audio275070.showTrackInfo(activity, item, TrackMetadata2.empty());
				break;
			default:
				// No page at all: dialog 3 goes and a toast says why.
				activity.resetTrackInfo();
				new Audio275070ErrorTask(activity).run();
		}
	}
}
