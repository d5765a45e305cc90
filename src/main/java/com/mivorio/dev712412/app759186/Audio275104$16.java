package com.mivorio.dev712412.app759186;

final class Audio275104$16 implements MetadataFetchTask.ResultListener {
	private final Audio275104 audio;
	private final AudioItem item;

	Audio275104$16(Audio275104 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(FetchedTrackMetadata meta) {
		Audio275104.access$3100(this.audio, this.item, meta);
	}

	@Override
	public final void onFetchFailed(String fileUrl, int errorCode) {
		// Only codes -3 and -1 record the URL; other failures are ignored.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		this.audio.failedMetadataUrl = fileUrl;
	}
}
