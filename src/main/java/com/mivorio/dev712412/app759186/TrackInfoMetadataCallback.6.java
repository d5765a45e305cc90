package com.mivorio.dev712412.app759186;

/**
 * Fills the owner's track info fields from loaded metadata, blanking artist, album and year when
 * metadata is null, then shows dialog 2.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
	// package protected to elide thunks;
	final Audio275089 owner;
	
	final AudioItem item;
	
	TrackInfoMetadataCallback(Audio275089 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.cancelCloseTrackInfo();
		owner.trackInfoTitle = item.title;
		if  (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
	        owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
		// The fields must be assigned before setTrackInfo() reads them.
		owner.setTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfo();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", 
			"MediaMetadata");
	}
}
