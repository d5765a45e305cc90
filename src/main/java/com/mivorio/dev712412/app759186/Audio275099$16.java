/*
 * Receives the result of a metadata fetch for one AudioItem on behalf of Audio275099: a success is
 * passed to access$3100 along with the captured item, and some errors keep the returned HTML on
 * the owner.
 */
package com.mivorio.dev712412.app759186;

final class Audio275099$16
		implements MetadataFetchTask.ResultListener {
	final Audio275099 owner;

	Audio275099$16(Audio275099 owner,
			AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata2 metadata) {
		Audio275099.access$3100(this.owner,
						this.item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only these two codes store the HTML; other error codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.owner.lastBadHtml = html;
		}
	}

	private final AudioItem item;
}
