package com.mivorio.dev712412.app759186;

/**
 * Shows the track info dialog with only the item's title and description when its metadata cannot
 * be read.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio275097 owner;
	final AudioItem item;

	TrackInfoErrorRunnable(Audio275097 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Audio275097.clearTrackInfo(owner);
		Audio275097.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio275097.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}	
}
