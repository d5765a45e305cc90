/*
 * Runnable that swaps the waiting dialog for the track info dialog, filled only from the item's
 * title and description. The artist, album, year and shoutcast fields are cleared to empty
 * strings, and an analytics event is logged.
 */
package com.mivorio.dev712412.app759186;

final class Audio275050ShowInfoTask implements Runnable {
	final Audio275050 outer;
	final AudioItem item;

	Audio275050ShowInfoTask(final Audio275050 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio275050.DIALOG_WAITING_FOR_TRACK_INFO);
		outer.resetTrackInfoViews();
		outer.refreshTrackInfoDialog();
		// The values are assigned before setTrackInfoFields and showDialog, which are called after
		// them.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio275050.DIALOG_TRACK_INFO);
		Analytics.trackEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
