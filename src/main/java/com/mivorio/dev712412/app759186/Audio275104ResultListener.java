package com.mivorio.dev712412.app759186;

final class Audio275104ResultListener implements MetadataFetchTask.ResultListener {
	private final Audio275104 audio;
	private final AudioItem item;

	Audio275104ResultListener(Audio275104 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 meta) {
		Audio275104.showTrackInfo(this.audio, this.item, meta);
	}

	@Override
	public final void onError(String fileUrl, int errorCode) {
		// Only codes -3 and -1 record the URL, and the stream shows without figures; any other
		// failure is a failed connection and shows the error toast.
		if (errorCode != MetadataFetchTask.ERROR_EMPTY_HTML && errorCode != MetadataFetchTask.ERROR_BAD_HTML) {
			Audio275104.clearTrackInfo(this.audio);
			new Audio275104ErrorTask(this.audio).run();
			return;
		}
		this.audio.failedMetadataUrl = fileUrl;
		Audio275104.showTrackInfo(this.audio, this.item, TrackMetadata2.empty());
	}
}
