package com.mivorio.dev712412.app759186;

/** Listens for the metadata to be loaded. */
final class TrackInfoLoadListener 
implements LoaderCallbacks.ResultListener {

	final Audio275055 activity;
	final AudioItem item;


	TrackInfoLoadListener(Audio275055 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onResult(TrackMetadata2 metadata) {
		activity.showTrackInfo(item, metadata);
	}


	@Override
	public final void onError(final String url, final int errCode) {
		// Only codes -3 and -1 record the url in lastBadHtml. Other codes are ignored.
		switch (errCode) {
		case -3:
		case -1:
			activity.lastBadHtml = url;
			break;
		}
	}
}
