package com.mivorio.dev712412.app759186;

/**
 * Shows the same track info as TrackInfoMetadataCallback, with only title and description filled.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final Audio275059 audio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio275059 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio275059.access$4900(audio);
		Audio275059.access$5200(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio275059.access$4700(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// The label records that this fallback path was taken.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
