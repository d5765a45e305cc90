package com.mivorio.dev712412.app759186;

final class Audio275054$16 implements MetadataFetchTask.ResultListener {
	final Audio275054 outer;
	final AudioItem item;

	Audio275054$16(Audio275054 audio275054, AudioItem audioitem) {
		super();
		outer = audio275054;
		item = audioitem;
	}

	@Override
	public final void onFailure(String lastBadHtml, int status) {
		// Only statuses -3 and -1 record lastBadHtml; every other failure code is ignored.
		switch (status) {
			case -3:
			case -1:
				outer.lastBadHtml = lastBadHtml;
				break;
		}
	}

	@Override
	public final void onMetadata(TrackMetadata2 metadata) {
		Audio275054.access$3100(outer, item, metadata);
	}
}
