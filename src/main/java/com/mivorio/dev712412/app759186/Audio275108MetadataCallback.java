/*
 * Receives fetched metadata for one audio item, closes the waiting dialog and clears the pending
 * request. It then fills the activity's track-info fields, shows the track-info dialog and logs an
 * analytics event.
 */
package com.mivorio.dev712412.app759186;

/** Handles audio feed track metadata retrieved asynchronously. */
final class Audio275108MetadataCallback implements MetadataCallback {

	final AudioItem item;
	final Audio275108 audio;

	Audio275108MetadataCallback(Audio275108 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(Audio275108.DIALOG_WAITING_FOR_TRACK_INFO);
		audio.clearTrackInfoRequest();
		audio.trackInfoTitle = item.title;
		// Null metadata still opens the dialog, with artist, album and year left empty.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(Audio275108.DIALOG_TRACK_INFO);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
