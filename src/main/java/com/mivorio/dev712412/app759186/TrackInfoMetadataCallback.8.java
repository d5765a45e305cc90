/*
 * Receives track metadata and shows the track info dialog with the item's title and description
 * plus artist, album and year from the metadata.
 */
package com.mivorio.dev712412.app759186;

final class TrackInfoMetadataCallback implements MetadataCallback {
	final Audio275098 activity;
	final AudioItem item;

	TrackInfoMetadataCallback(final Audio275098 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.stopBannerAd();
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
		activity.setRingersPaused();
		activity.showingTrackInfo = true;
		activity.startFullscreenAd();
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
