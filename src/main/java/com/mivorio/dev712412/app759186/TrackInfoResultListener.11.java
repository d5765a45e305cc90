package com.mivorio.dev712412.app759186;

/**
 * Routes metadata results to the track info display. On failure it only records error text.
 */
final class TrackInfoResultListener implements LoaderCallbacks.ResultListener {

	final AudioItem item;
	final Audio275102 audio;

	TrackInfoResultListener(Audio275102 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void onMetadata(TrackMetadata2 m) {
		Audio275102.showTrackInfo(audio, item, m);
	}

	@Override
	public final void onFailure(String errorMsg, int httpStatus) {
		// Only these two codes store the message. Any other failure is ignored.
		if (httpStatus == -3 || httpStatus == -1) {
			audio.lastErrorText = errorMsg;
		}
	}
}
