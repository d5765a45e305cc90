/*
 * Receives track metadata and fills the owner's trackInfo fields from it and from the AudioItem.
 * It then updates, prepares and shows the track-info dialog, and records an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275074MetadataCallback implements MetadataCallback {
	final Audio275074 owner;
	final AudioItem item;

	Audio275074MetadataCallback(Audio275074 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(Audio275074.DIALOG_GETTING_TRACK_INFO);
		Audio275074.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio275074.updateTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio275074.prepareTrackInfo(owner);
		owner.showDialog(Audio275074.DIALOG_TRACK_INFO);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
