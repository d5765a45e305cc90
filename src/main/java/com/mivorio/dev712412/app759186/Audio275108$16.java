package com.mivorio.dev712412.app759186;

/** Listener for retrieving track metadata from audio feed. */
final class Audio275108$16 implements LoaderCallbacks.ResultListener {

	final AudioItem item;
	final Audio275108 audio;

	Audio275108$16(Audio275108 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfoResult results) {
		audio.onProperties(item, results);
	}

	@Override
	public final void onError(String result, int statusCode) {
		// Only codes -3 and -1 keep the returned text in lastBadHtml. Other codes are ignored.
		switch (statusCode) {
			case -3:
			case -1:
				audio.lastBadHtml = result;
				break;
		}
	}
}
