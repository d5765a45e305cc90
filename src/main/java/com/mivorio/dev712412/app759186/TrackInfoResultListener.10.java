package com.mivorio.dev712412.app759186;

final class TrackInfoResultListener implements MetadataLoader.ResultListener {
	final Audio275098 activity;
	final AudioItem item;

	TrackInfoResultListener(final Audio275098 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(final String url, final int status) {
		// Only statuses -3 and -1 record the URL on the activity. Any other status is ignored.
		switch (status) {
		case -3:
		case -1:
			activity.lastFailedUrl = url;
			break;
		}
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata2 trackMetadata2) {
		Audio275098.showTrackInfo(activity, item, trackMetadata2);
	}
}
