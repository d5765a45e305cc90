package com.mivorio.dev712412.app759186;

final class Audio275064$18 implements Runnable {
	final Audio275064 outer;
	final AudioItem item;

	Audio275064$18(Audio275064 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	// Shows basic track info when reading from the AssetFileDescriptor failed
	public final void run() {
		// Fills the info only from the item, blanking artist, album and year, then shows the info
		// dialog. The analytics label records the failure.
		outer.removeDialog(3);
		Audio275064.access$4900(outer);
		Audio275064.access$5200(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio275064.access$4700(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
