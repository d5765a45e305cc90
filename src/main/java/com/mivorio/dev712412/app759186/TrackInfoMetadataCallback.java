package com.mivorio.dev712412.app759186;

/** Assigns metadata to the track's info screen. */
final class TrackInfoMetadataCallback implements MetadataCallback {

	final Audio275055 activity;
	final AudioItem item;


	TrackInfoMetadataCallback(Audio275055 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown. The fields are set before
		// refreshTrackInfoViews so the views show them, and null metadata leaves artist, album and
		// year empty.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
