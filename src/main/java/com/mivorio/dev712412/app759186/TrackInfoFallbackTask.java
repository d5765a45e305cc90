package com.mivorio.dev712412.app759186;

/** Clears the track info and shows the track's info screen without metadata. */
final class TrackInfoFallbackTask implements Runnable {

	final Audio275055 activity;
	final AudioItem item;


	TrackInfoFallbackTask(Audio275055 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void run() {
		// This gives the same screen as a null-metadata result, but prepareTrackInfoDialog runs
		// before the fields are set, and a different analytics label is logged.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", 
				"Error (AssetFileDescriptor)" );
	}
}
