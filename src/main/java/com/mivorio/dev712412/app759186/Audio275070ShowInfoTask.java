/*
 * Shows the track-info dialog with only the item's title and description after closing the
 * progress dialog, blanks artist, album, year and shoutcast, and logs the event as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev712412.app759186;

final class Audio275070ShowInfoTask implements Runnable {
	final Audio275070 activity;
	final AudioItem item;

	Audio275070ShowInfoTask(Audio275070 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void run() {
    	activity.removeDialog(Audio275070.DIALOG_GETTING_TRACK_INFO);
		activity.resetTrackInfo();
		// Called before the fields are filled in, while the metadata callback calls it after.
		activity.prepareTrackInfoDialog();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.trackInfoShowing = true;
		activity.showDialog(Audio275070.DIALOG_SHOW_TRACK_INFO);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
