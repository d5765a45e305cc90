/*
 * Runs when no metadata is available for an item: closes the waiting dialog, clears the pending
 * request and opens the track-info dialog. Only the item's title and description are shown, with
 * the other fields emptied, and then an analytics event is logged.
 */
package com.mivorio.dev712412.app759186;

/** Handles audio feed track metadata that was not available. */
final class Audio275108ShowInfoTask implements Runnable {

	final AudioItem item;
	final Audio275108 audio;

	Audio275108ShowInfoTask(Audio275108 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio275108.DIALOG_WAITING_FOR_TRACK_INFO);
		audio.clearTrackInfoRequest();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio275108.DIALOG_TRACK_INFO);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
