package com.mivorio.dev712412.app759186;

final class TrackInfoMetadataCallback implements MetadataCallback {

	final Audio275097 owner;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio275097 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		Audio275097.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and year blank.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always blank on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio275097.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio275097.prepareTrackInfoDialog(owner);
		// Dialog 3 has already been removed before dialog 2 is shown.
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
