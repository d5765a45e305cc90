/*
 * Follows the same dialog path as the metadata callback but with no metadata. It removes the
 * progress dialog, fills the info fields with the item's title and description and blank metadata,
 * shows the track info dialog and records an analytics event.
 */
package com.mivorio.dev712412.app759186;

/** Shows the track info dialog without metadata. */
final class Audio275061ShowInfoTask implements Runnable {
	final Audio275061 owner;
	final AudioItem item;

	Audio275061ShowInfoTask(Audio275061 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio275061.DIALOG_GETTING_TRACK_INFO);

		owner.clearTrackInfoRequest();
		owner.removeTrackInfoDialog();
		owner.infoItemTitle = item.title;
		owner.infoTitle = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoExtra = "";
		owner.infoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.trackInfoShowing = true;
		owner.showDialog(Audio275061.DIALOG_SHOW_TRACK_INFO);
		// Analytics
		Analytics.trackEvent("Audio",
		"Show Track Info",
		"Error (AssetFileDescriptor)");
	}
}
