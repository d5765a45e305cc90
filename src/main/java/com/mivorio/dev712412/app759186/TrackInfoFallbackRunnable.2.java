package com.mivorio.dev712412.app759186;

/**
 * Shows track info with only the item's title and description when metadata can't be read.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	// package protected to elide thunks;
	final Audio275089 owner;
	
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio275089 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelCloseTrackInfo();
		// Here prepareTrackInfo() runs before the fields are set, unlike in
		// TrackInfoMetadataCallback.
		owner.prepareTrackInfo();
		owner.trackInfoTitle = item.title;
        // Fall back
        owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
		owner.setTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", 
			"Error (AssetFileDescriptor)");
	}
}
