package com.mivorio.dev712412.app759186;

final class Audio275074ResultListener implements MetadataFetchTask.ResultListener {
	final Audio275074 owner;
	final AudioItem item;

	Audio275074ResultListener(Audio275074 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata2 result) {
		Audio275074.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onError(String result, int status) {
		// Only error codes -3 and -1 record the URL passed as result; all other codes are ignored.
		if (status == -3 ||
			status == -1) {
			owner.lastBadTrackInfoUrl = result;
		}
	}

}
