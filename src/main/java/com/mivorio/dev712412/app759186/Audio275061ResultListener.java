package com.mivorio.dev712412.app759186;

/** Listener that receives track metadata or an error code for an audio item. */
final class Audio275061ResultListener implements MetadataFetchTask.ResultListener {
	final Audio275061 owner;
	final AudioItem item;

	Audio275061ResultListener(Audio275061 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 trackMetadata) {
		owner.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String message, int codeType) {
		// Only codes -3 and -1 store the message in trackInfoError. Every other code is ignored.
		if (codeType == MetadataFetchTask.ERROR_EMPTY_HTML ||
		                codeType == MetadataFetchTask.ERROR_BAD_HTML) {
			owner.trackInfoError = message;
		}
	}
}
