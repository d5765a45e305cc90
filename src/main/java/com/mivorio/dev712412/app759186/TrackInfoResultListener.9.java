package com.mivorio.dev712412.app759186;

/**
 * Passes a metadata fetch for one item back to owner; any other error code is ignored.
 */
final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {

	final Audio275097 owner;
	final AudioItem item;
	
	TrackInfoResultListener(Audio275097 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onResult(TrackMetadata2 metadata) {
		Audio275097.showTrackInfo(owner, item, metadata);
	}

	@Override
	public void onError(String url, int error) {
		// Only these two error codes remember the failing URL.
		if (error == -3) {
			owner.lastBadTrackInfoUrl = url;
		} else if (error == -1) {
			owner.lastBadTrackInfoUrl = url;
		}
	}
}
