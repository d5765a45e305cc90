/*
 * Metadata callback that fills the track-info fields of Audio275051 from the item and the received
 * metadata, refreshes the views, and opens dialog 2, logging an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275051MetadataCallback implements MetadataCallback {
	final Audio275051 outer;
	final AudioItem item;
	
	Audio275051MetadataCallback(Audio275051 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		outer.removeDialog(3);
		outer.clearTrackInfoFields();
		
		outer.trackInfoTitle = item.title;
		// With null metadata, artist, album and year become empty strings, while the title and
		// description still come from the item.
		if (null != metadata) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		
		outer.showingTrackInfo = true;
		outer.dismissLoading();
		outer.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
