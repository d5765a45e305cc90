/*
 * Receives the metadata read for one item and shows it. It closes the waiting dialog, resets the
 * outer screen's track info fields from the item and the metadata, then opens the track info
 * dialog and logs the event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275050MetadataCallback implements MetadataCallback {
	final Audio275050 outer;
	final AudioItem item;

	Audio275050MetadataCallback(final Audio275050 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata mmData) {
		outer.removeDialog(Audio275050.DIALOG_WAITING_FOR_TRACK_INFO);
		outer.resetTrackInfoViews();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty so no
		// earlier track's values remain.
		if (mmData != null) {
			outer.trackInfoArtist = mmData.artist;
			outer.trackInfoAlbum = mmData.album;
			outer.trackInfoYear = mmData.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// This path never has Shoutcast data, so the field is always cleared.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoDialog();
		outer.showDialog(Audio275050.DIALOG_TRACK_INFO);
		Analytics.trackEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}
}
