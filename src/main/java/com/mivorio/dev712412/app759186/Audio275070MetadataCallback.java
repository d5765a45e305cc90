/*
 * Takes metadata fetched for one audio item and fills the activity's track-info fields from it and
 * from the item. It then swaps the progress dialog for the track-info dialog and logs an analytics
 * event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275070MetadataCallback implements MetadataCallback {
	final Audio275070 activity;
	final AudioItem item;

	Audio275070MetadataCallback(Audio275070 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.removeDialog(Audio275070.DIALOG_GETTING_TRACK_INFO);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		
		// Null metadata gives empty strings for artist, album and year, so the dialog still opens
		// with the item's own title and description.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.trackInfoShowing = true;
		activity.prepareTrackInfoDialog();
		
		activity.showDialog(Audio275070.DIALOG_SHOW_TRACK_INFO);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
