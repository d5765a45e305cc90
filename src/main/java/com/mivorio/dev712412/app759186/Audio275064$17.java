package com.mivorio.dev712412.app759186;

final class Audio275064$17 implements MetadataCallback {
	final Audio275064 outer;
	final AudioItem item;

	Audio275064$17(Audio275064 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}


	@Override
	public final void onMetadataRetrieved(TrackMetadata metadata) {
		// Title and description always come from the item. Without metadata, artist, album and
		// year are blanked instead of keeping the previous track's values.
		outer.removeDialog(3);
		Audio275064.access$4900(outer);
		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio275064.access$4700(outer);
		outer.showingTrackInfo = true;
		Audio275064.access$5200(outer);
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
