package com.mivorio.dev712412.app759186;

final class Audio275054$18 implements Runnable {
	final Audio275054 outer;
	final AudioItem item;

	Audio275054$18(Audio275054 audio275054, AudioItem audioitem) {
		super();
		outer = audio275054;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Fallback that shows the same info dialog using only the item's title and description,
		// with all metadata fields blanked.
		outer.removeDialog(3);
		Audio275054.access$4900(outer);
		Audio275054.access$5200(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Audio275054.access$4700(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
