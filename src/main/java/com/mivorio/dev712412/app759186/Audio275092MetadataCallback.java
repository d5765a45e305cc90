/*
 * Fills the owner's track-info fields once a metadata lookup for an item finishes, then replaces
 * the progress dialog with the track-info dialog and logs an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275092MetadataCallback implements MetadataCallback {
	
	final Audio275092 owner;
	final AudioItem item;
	Audio275092MetadataCallback(Audio275092 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
	    owner.removeDialog(Audio275092.PROGRESS_DIALOG_ID);
		Audio275092.clearTrackInfo(owner);
		// the title is set even when no metadata was found
		owner.trackInfoTitle = item.title;
		// With a null result, artist, album and year are set to empty strings, so the dialog still
		// opens with only the item's title and description.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is left empty on this path, whether or not metadata was found.
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		Audio275092.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio275092.prepareTrackInfoDialog(owner);
		owner.showDialog(Audio275092.TRACK_INFO_DIALOG_ID);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
