package com.mivorio.dev712412.app759186;

/** Listener for retrieving track metadata from audio feed. */
final class Audio275108ResultListener implements MetadataFetchTask.ResultListener {

	final AudioItem item;
	final Audio275108 audio;

	Audio275108ResultListener(Audio275108 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 results) {
		audio.onProperties(item, results);
	}

	@Override
	public final void onError(String result, int statusCode) {
		// Only codes -3 and -1 keep the returned text in lastBadHtml, and the stream shows without
		// figures. Other codes show the error toast.
		switch (statusCode) {
			case MetadataFetchTask.ERROR_EMPTY_HTML:
			case MetadataFetchTask.ERROR_BAD_HTML:
				audio.lastBadHtml = result;
				audio.onProperties(item, TrackMetadata2.empty());
				break;
			default:
				audio.clearTrackInfoRequest();
				new Audio275108ErrorTask(audio).run();
		}
	}
}
