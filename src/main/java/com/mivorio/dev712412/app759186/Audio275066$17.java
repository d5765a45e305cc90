package com.mivorio.dev712412.app759186;

final class Audio275066$17 implements MetadataCallback {
	final Audio275066 this$0;
	final AudioItem val$item;

	Audio275066$17(Audio275066 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		Audio275066.access$4900(this$0);

		this$0.trackInfoTitle = val$item.title;
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		}
		else {
			// Cleared so values from an earlier track are not shown.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;

		Audio275066.access$4700(this$0);

		// Set before dialog 2 is shown.
		this$0.showingTrackInfo = true;

		Audio275066.access$5200(this$0);
		this$0.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
