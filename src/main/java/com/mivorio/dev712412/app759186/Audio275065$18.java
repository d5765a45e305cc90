/*
 * Replaces dialog 3 with dialog 2, showing track info taken only from the given audio item with
 * artist, album, year and shoutcast cleared. It also marks track info as showing and records an
 * analytics event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev712412.app759186;

final class Audio275065$18 implements Runnable {
	final /* synthetic */ Audio275065 this$0;
	final /* synthetic */ AudioItem val$audio;

	Audio275065$18(Audio275065 audio275065, AudioItem audioItem) {
		this$0 = audio275065;
		val$audio = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio275065.access$4900(this$0);
		Audio275065.access$5200(this$0);
		this$0.trackInfoTitle = val$audio.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audio.description;
		Audio275065.access$4700(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
