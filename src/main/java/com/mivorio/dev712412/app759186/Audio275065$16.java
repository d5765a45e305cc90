package com.mivorio.dev712412.app759186;

final class Audio275065$16 implements StreamMetadataLoader.ResultListener {
	final /* synthetic */ Audio275065 this$0;
	final /* synthetic */ AudioItem val$audio;

	Audio275065$16(Audio275065 audio275065, AudioItem audioItem) {
		this$0 = audio275065;
		val$audio = audioItem;
	}

	@Override
	public final void onResult(StreamMetadata meta) {
		Audio275065.access$3100(this$0, val$audio, meta);
	}

	@Override
	public final void onError(String url, int error) {
		// Only error codes -1 and -3 record the URL; any other code is ignored.
		switch (error) {
			case -1:
			case -3:
				this$0.lastInvalidUrl = url;
				break;
		}
	}
}
