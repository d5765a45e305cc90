package com.mivorio.dev712412.app759186;

final class Audio275092ResultListener implements MetadataFetchTask.ResultListener {
	final Audio275092 owner;
	final AudioItem item;
	Audio275092ResultListener(Audio275092 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public void onResult(TrackMetadata2 result) {
		Audio275092.showTrackInfo(owner, item, result);
	}

	@Override
	public void onError(String url, int responseCode) {
		// Remember the url only for these failure codes.
		switch (responseCode) {
		case MetadataFetchTask.ERROR_EMPTY_HTML:
		case MetadataFetchTask.ERROR_BAD_HTML:
			owner.lastBadHtmlUrl = url;
			// A bad or empty page: the item's own title and description stand alone.
			Audio275092.showTrackInfo(owner, item, TrackMetadata2.empty());
			break;
		default:
			// No page at all: dialog 3 goes and a toast says why.
			Audio275092.clearTrackInfo(owner);
			new Audio275092ErrorTask(owner).run();
		}
	}
}
