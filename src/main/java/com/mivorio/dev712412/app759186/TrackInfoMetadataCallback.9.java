package com.mivorio.dev712412.app759186;

/**
 * Shows the track info dialog from loaded metadata. Null metadata leaves artist, album and year
 * blank.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {

	final AudioItem item;
	final Audio275102 audio;

	TrackInfoMetadataCallback(Audio275102 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata m) {
		// Dialog 3 is dismissed before dialog 2 is shown. Fields are set before
		// refreshTrackInfoViews so the views read the new values.
		audio.removeDialog(3);
		Audio275102.resetTrackInfo(audio);
		audio.infoTitle = item.title;
		if (m != null) {
			audio.infoArtist = m.artist;
			audio.infoAlbum = m.album;
			audio.infoYear = m.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		Audio275102.refreshTrackInfoViews(audio);
		audio.showingInfo = true;
		Audio275102.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
