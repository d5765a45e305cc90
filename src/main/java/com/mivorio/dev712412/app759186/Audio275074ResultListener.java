package com.mivorio.dev712412.app759186;

final class Audio275074ResultListener implements MetadataFetchTask.ResultListener {
	final Audio275074 owner;
	final AudioItem item;

	Audio275074ResultListener(Audio275074 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 result) {
		Audio275074.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onError(String url, int status) {
		// Only error codes -3 and -1 record the URL.
		if (status == MetadataFetchTask.ERROR_EMPTY_HTML ||
			status == MetadataFetchTask.ERROR_BAD_HTML) {
			owner.lastBadTrackInfoUrl = url;
			// A bad or empty page: the item's own title and description stand alone.
			Audio275074.showTrackInfo(owner, item, TrackMetadata2.empty());
		} else {
			// No page at all: dialog 3 goes and a toast says why.
			Audio275074.clearTrackInfo(owner);
			new Audio275074ErrorTask(owner).run();
		}
	}

}
