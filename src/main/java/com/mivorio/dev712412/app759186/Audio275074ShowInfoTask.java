/*
 * Runnable that replaces the progress dialog with the track-info dialog showing only the
 * AudioItem's title and description, with artist, album, year and shoutcast blanked. It logs an
 * analytics event tagged as an AssetFileDescriptor error.
 */
package com.mivorio.dev712412.app759186;

final class Audio275074ShowInfoTask implements Runnable {
	final Audio275074 owner;
	final AudioItem item;

	Audio275074ShowInfoTask(Audio275074 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio275074.DIALOG_GETTING_TRACK_INFO);
		Audio275074.clearTrackInfo(owner);
		Audio275074.prepareTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio275074.updateTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(Audio275074.DIALOG_TRACK_INFO);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
