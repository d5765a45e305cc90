package com.mivorio.dev712412.app759186;

// Inner Class
final class Audio275057$17 implements MetadataCallback {
	
	final Audio275057 owner;
	final AudioItem item;
 
	Audio275057$17(Audio275057 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataRetrieved(TrackMetadata metadata) {

		// The dialog is removed before the track info is filled in and the next dialog is shown.
		owner.removeDialog(3);

		owner.getAndClearRecentMetadata();
		
		owner.trackInfoTitle = item.title;
		// Without metadata, artist, album and year are cleared so values from an earlier track are
		// not shown.
		if (metadata != null) {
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
		
		// Runs after all fields are set so the view reflects this track.
		owner.updateTrackInfo();
		
		owner.showingTrackInfo = true;
		
		owner.getContentToday();

		owner.showDialog(2);

		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
