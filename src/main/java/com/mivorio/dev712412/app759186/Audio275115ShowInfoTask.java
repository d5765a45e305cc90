/*
 * Fallback that shows the track-info dialog with only the item's title and description: it closes
 * dialog 3, clears and prepares the dialog, blanks artist, album, genre and shoutcast, shows
 * dialog 2 and logs an analytics error event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275115ShowInfoTask implements Runnable {
	final AudioItem item;
	final Audio275115 outer;

	Audio275115ShowInfoTask(Audio275115 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio275115.clearTrackInfo(outer);
		Audio275115.prepareTrackInfoDialog(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		Audio275115.updateTrackInfoViews(outer);
		outer.trackInfoVisible = true;
		outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
