/*
 * Hands a metadata fetch result back to Audio275066 with the item, and on failure keeps the
 * returned body only for some status codes.
 */
package com.mivorio.dev712412.app759186;

final class Audio275066$16 implements MetadataFetchTask.ResultListener {
	final Audio275066 this$0;
	final AudioItem val$item;

	Audio275066$16(Audio275066 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onSuccess(TrackMetadata2 shoutcastInfo) {
		Audio275066.access$3100(this$0, val$item, shoutcastInfo);
	}

	@Override
	public final void onFailure(String html, int status) {
		// Only the failure codes -3 and -1 keep the returned body.
		if (status != -3 && status != -1) {
			return;
		}
		this$0.lastBadHtml = html;
	}
}
