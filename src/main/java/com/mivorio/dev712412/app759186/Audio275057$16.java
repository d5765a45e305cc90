package com.mivorio.dev712412.app759186;

// Inner Class
final class Audio275057$16 implements MetadataFetchTask.ResultListener {
	
	final Audio275057 owner;
	final AudioItem item;
 
	Audio275057$16(Audio275057 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(MetadataFetchResult metadata) {
		owner.showTrackMetadata(item, metadata);
	}
	
	@Override
	public final void onError(String rawString, int rc) {
		// Only codes -3 and -1 store the raw text; every other code is ignored.
		switch(rc) {
		case -3: // fall through
		case -1:
			// Keep the raw text that could not be parsed
			owner.lastBadHtml = rawString;
			break;
		}
	}

}
