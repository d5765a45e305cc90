/*
 * Receives MetadataFetchTask callbacks for one AudioItem. A result is shown through
 * outer.showTrackInfo, while an error only stores its text on outer.
 */
package com.mivorio.dev712412.app759186;

final class Audio275050ResultListener implements MetadataFetchTask.ResultListener {
	final Audio275050 outer;
	final AudioItem item;

	Audio275050ResultListener(final Audio275050 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata2 data) {
		outer.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String text, final int code) {
		// Only these two status codes keep the text
		if (code != MetadataFetchTask.ERROR_EMPTY_HTML && code != MetadataFetchTask.ERROR_BAD_HTML) {
			return;
		}
		// For any other code the previously stored lastBadHtml is left unchanged.
		outer.lastBadHtml = text;
	}
}
