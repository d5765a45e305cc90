/*
 * Fills the owner's track info fields from the fetched metadata, with blank metadata when it is
 * null, then swaps the progress dialog for the track info dialog and records an analytics event.
 */
package com.mivorio.dev712412.app759186;

/** Listener that shows the track info dialog once the track metadata is loaded. */
final class Audio275061MetadataCallback implements MetadataCallback {
	final Audio275061 owner;
	final AudioItem item;

	Audio275061MetadataCallback(Audio275061 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		owner.removeDialog(Audio275061.DIALOG_GETTING_TRACK_INFO);

		owner.clearTrackInfoRequest();
		owner.infoItemTitle = item.title;
		// A null result still shows the dialog, with the item's own title and description.
		if (trackMetadata != null) {
			owner.infoTitle = trackMetadata.title;
			owner.infoArtist = trackMetadata.artist;
			owner.infoAlbum = trackMetadata.album;
		} else {
			owner.infoTitle = "";
			owner.infoArtist = "";
			owner.infoAlbum = "";
		}
		owner.infoExtra = "";
		owner.infoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.trackInfoShowing = true;
		owner.removeTrackInfoDialog();
		owner.showDialog(Audio275061.DIALOG_SHOW_TRACK_INFO);
		// Analytics
		Analytics.trackEvent("Audio",
		"Show Track Info",
		"MediaMetadata");
	}
}
