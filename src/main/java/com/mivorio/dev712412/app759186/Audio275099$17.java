/*
 * Fills the owner's track-info fields for one AudioItem from a MetadataCallback result, then
 * replaces dialog 3 with dialog 2 and logs an analytics event labelled MediaMetadata.
 */
package com.mivorio.dev712412.app759186;

final class Audio275099$17
		implements MetadataCallback {
	final Audio275099 owner;

	Audio275099$17(Audio275099 owner,
			AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(
			TrackMetadata metadata) {
		this.owner.removeDialog(3);
		Audio275099.access$4900(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// With no metadata, artist, album and year are set to empty strings, so values from a
		// previously shown track are not carried over; title and description always come from the
		// item.
		if (metadata != null) {
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The shoutcast field is cleared on both branches.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio275099.access$4700(this.owner);
		this.owner.showingTrackInfo = true;
		Audio275099.access$5200(this.owner);
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio",
				"Show Track Info",
				"MediaMetadata");
	}

	private final AudioItem item;
}
