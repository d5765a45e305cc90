/*
 * Fills the Audio275104 activity's track info fields from a metadata result combined with the list
 * item, refreshes the info views, then opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275104MetadataCallback implements MetadataCallback {
	private final Audio275104 audio;
	private final AudioItem item;

	Audio275104MetadataCallback(Audio275104 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata meta) {
		// Dialog 3 is removed before dialog 2 is shown. Null metadata leaves artist, album and
		// genre blank, and notes are always blank.
		this.audio.removeDialog(3);
		Audio275104.clearTrackInfo(this.audio);
		// Title and description always come from the list item, never from the metadata.
		this.audio.infoTitle = this.item.title;
		if (meta != null) {
			this.audio.infoArtist = meta.artist;
			this.audio.infoAlbum = meta.album;
			this.audio.infoGenre = meta.genre;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoGenre = "";
		}
		this.audio.infoNotes = "";
		this.audio.infoDescription = this.item.description;
		Audio275104.updateTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		// This runs after the views are filled and just before dialog 2 is shown.
		Audio275104.prepareTrackInfoDialog(this.audio);
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
