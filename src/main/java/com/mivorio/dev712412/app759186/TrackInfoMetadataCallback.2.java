package com.mivorio.dev712412.app759186;

final class TrackInfoMetadataCallback implements MetadataCallback {
	final Audio275059 audio;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio275059 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.removeDialog(3);
		Audio275059.access$4900(audio);
		audio.trackInfoTitle = item.title;
		// Missing metadata leaves artist, album and year as empty strings, never null.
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
		Audio275059.access$4700(audio);
		audio.showingTrackInfo = true;
		Audio275059.access$5200(audio);
		// Every trackInfo field is filled before showDialog so the dialog reads complete values.
		audio.showDialog(2);
		// The last label marks that the values came from media metadata.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
