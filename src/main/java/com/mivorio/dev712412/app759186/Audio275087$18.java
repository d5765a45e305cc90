/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * genre and comment blank, then swaps dialog 3 for dialog 2 and logs an analytics event labelled
 * as an error.
 */
package com.mivorio.dev712412.app759186;

final class Audio275087$18 implements Runnable {
	final Audio275087 this$0;
	final AudioItem item;

	Audio275087$18(Audio275087 audio, AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio275087.access$4900(this$0);
		Audio275087.access$5200(this$0);
		this$0.trackTitle = this.item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackDescription = this.item.description;
		Audio275087.access$4700(this$0);
		this$0.trackInfoAvailable = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
