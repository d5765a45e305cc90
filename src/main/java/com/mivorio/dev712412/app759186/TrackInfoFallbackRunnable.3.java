/*
 * Shows track info built only from the item's own title and description, with artist, album, year
 * and shoutcast cleared, after swapping the banner ad for a fullscreen one; the analytics event
 * marks this as the AssetFileDescriptor error path.
 */
package com.mivorio.dev712412.app759186;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio275098 activity;
	final AudioItem item;

	TrackInfoFallbackRunnable(final Audio275098 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopBannerAd();
		activity.startFullscreenAd();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setRingersPaused();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
