package com.mivorio.dev712412.app759186;

final class Audio275065$17 implements MetadataListener {
	final /* synthetic */ Audio275065 this$0;
	final /* synthetic */ AudioItem val$audio;

	Audio275065$17(Audio275065 audio275065, AudioItem audioItem) {
		this$0 = audio275065;
		val$audio = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata meta) {
		this$0.removeDialog(3);
		Audio275065.access$4900(this$0);
		this$0.trackInfoTitle = val$audio.title;
		// Blank values when meta is null keep the previous track's artist, album and year out of
		// the dialog.
		if (meta != null) {
			this$0.trackInfoArtist = meta.artist;
			this$0.trackInfoAlbum = meta.album;
			this$0.trackInfoYear = meta.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audio.description;
		// All fields are set before showDialog(2) so the dialog shows this track.
		Audio275065.access$4700(this$0);
		this$0.showingTrackInfo = true;
		Audio275065.access$5200(this$0);
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
