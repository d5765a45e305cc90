package com.mivorio.dev712412.app759186;

final class Audio275064$16 implements MetadataFetchTask.ResultListener {
	final Audio275064 outer;
	final AudioItem item;

	Audio275064$16(Audio275064 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata2 metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned html; other error codes are ignored.
		if ((code == -3) || (code == -1))
			outer.lastBadTrackInfoHtml = html;
	}
}
