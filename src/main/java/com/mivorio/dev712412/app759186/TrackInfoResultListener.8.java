package com.mivorio.dev712412.app759186;

/**
 * Passes metadata fetch results back to its owner.
 */
final class TrackInfoResultListener implements MetadataFetcher.ResultListener {
	// package protected to elide thunks;
	final Audio275089 owner;
	
	final AudioItem item;
	
	TrackInfoResultListener(Audio275089 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata2 metadata) {
		owner.showTrackInfoMetadata2(item, metadata);
	}
	
	@Override
	public final void onFailure(String html, int state) {
		// Only codes -3 and -1 record the HTML; other failure codes are ignored.
		switch (state) {
		case -3:
		case -1: {
			// Keep the raw response for these failure codes
			owner.lastInvalidHtml = html;
		}
		}	
	}
}
