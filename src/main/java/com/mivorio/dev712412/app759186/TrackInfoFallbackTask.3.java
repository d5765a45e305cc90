package com.mivorio.dev712412.app759186;

/**
 * Shows the info dialog with only the item's title and description. Artist, album and year stay
 * blank.
 */
final class TrackInfoFallbackTask implements Runnable {

	final AudioItem item;
	final Audio275102 audio;

	TrackInfoFallbackTask(Audio275102 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio275102.resetTrackInfo(audio);
		Audio275102.prepareTrackInfoDialog(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		Audio275102.refreshTrackInfoViews(audio);
		audio.showingInfo = true;
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
