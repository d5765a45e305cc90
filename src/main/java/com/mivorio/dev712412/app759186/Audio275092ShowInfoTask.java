/*
 * Shows the track-info dialog in place of the progress dialog, using only the item's own title and
 * description and leaving every other field empty.
 */
package com.mivorio.dev712412.app759186;

final class Audio275092ShowInfoTask implements Runnable {

	final Audio275092 owner;
	final AudioItem item;
	Audio275092ShowInfoTask(Audio275092 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public void run() {
	    owner.removeDialog(Audio275092.PROGRESS_DIALOG_ID);
		Audio275092.clearTrackInfo(owner);
		Audio275092.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		Audio275092.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(Audio275092.TRACK_INFO_DIALOG_ID);
		// The event label records this as the path taken after an AssetFileDescriptor error, not
		// after a metadata result.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
