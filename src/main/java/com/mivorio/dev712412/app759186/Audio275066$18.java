/*
 * Resets the track info fields to the item's own title and description with the other fields
 * blank, shows dialog 2 instead of dialog 3, and logs an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275066$18 implements Runnable {
	final Audio275066 this$0;
	final AudioItem val$item;

	Audio275066$18(Audio275066 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void run() {
		// Fall back to the locally available title and description.
		this$0.removeDialog(3);
		Audio275066.access$4900(this$0);
		Audio275066.access$5200(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio275066.access$4700(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
