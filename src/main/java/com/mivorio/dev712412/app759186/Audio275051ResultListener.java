/*
 * Relays the outcome of a metadata fetch for one item to the outer screen: a result is shown as
 * track info, and an empty-page or bad-page error stores lastHtml in lastBad7Html.
 */
package com.mivorio.dev712412.app759186;

final class Audio275051ResultListener implements MetadataFetchTask.ResultListener {
	final Audio275051 outer;
	final AudioItem item;
	
	Audio275051ResultListener(Audio275051 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata2 trackMetadata) {
		// The stored item, not anything from the fetch, decides which entry the info describes.
		outer.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String lastHtml, int errorCode) {
		// Only error codes -3 and -1 keep lastHtml on outer. Every other code is ignored.
		switch (errorCode) {
			case MetadataFetchTask.ERROR_EMPTY_HTML:
			case MetadataFetchTask.ERROR_BAD_HTML:
				outer.lastBad7Html = lastHtml;
				break;
		}
	}
}
