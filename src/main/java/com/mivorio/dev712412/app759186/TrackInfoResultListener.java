package com.mivorio.dev712412.app759186;

final class TrackInfoResultListener implements MetadataFetcher.ResultListener {
	final Audio275059 audio;
	final AudioItem item;

	TrackInfoResultListener(Audio275059 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata) {
		Audio275059.access$3100(audio, item, metadata);
	}

	@Override
	public final void onError(String html, int ms) {
		// Only codes -1 and -3 keep the returned html in lastBadHtml; other codes are ignored.
		switch (ms) {
		case -1: // fall to -3
		case -3:
			audio.lastBadHtml = html;
			break;
		}
	}
}
