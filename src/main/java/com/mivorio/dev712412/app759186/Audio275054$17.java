package com.mivorio.dev712412.app759186;

final class Audio275054$17 implements MetadataCallback {
	final Audio275054 outer;
	final AudioItem item;

	Audio275054$17(Audio275054 audio275054, AudioItem audioitem) {
		super();
		outer = audio275054;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio275054.access$4900(outer);
		outer.trackTitle = item.title;
		// Without metadata, artist, album and year are blanked. Title and description always come
		// from the item.
		if (trackmetadata != null) {
			outer.trackArtist = trackmetadata.artist;
			outer.trackAlbum = trackmetadata.album;
			outer.trackYear = trackmetadata.year;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Audio275054.access$4700(outer);
		outer.showingTrackInfo = true;
		Audio275054.access$5200(outer);
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
