/*
 * Shows the Audio275104 track info dialog for a lookup that produced no tags, after removing
 * dialog 3 and clearing the lookup state.
 */
package com.mivorio.dev712412.app759186;

final class Audio275104ShowInfoTask implements Runnable {
	private final Audio275104 audio;
	private final AudioItem item;

	Audio275104ShowInfoTask(Audio275104 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Failure path: only title and description are filled. The analytics label separates it
		// from the metadata path.
		this.audio.removeDialog(3);
		Audio275104.clearTrackInfo(this.audio);
		// Here prepareTrackInfoDialog runs before the fields are set, whereas the metadata
		// callback calls it after updating the views.
		Audio275104.prepareTrackInfoDialog(this.audio);
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoNotes = "";
		this.audio.infoDescription = this.item.description;
		Audio275104.updateTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
