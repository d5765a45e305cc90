/*
 * Runnable fallback that fills the track-info fields of Audio275051 from the item's title and
 * description only, blanks the other fields, and opens dialog 2.
 */
package com.mivorio.dev712412.app759186;

final class Audio275051ShowInfoTask implements Runnable {
	final Audio275051 outer;
	final AudioItem item;

	Audio275051ShowInfoTask(Audio275051 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoFields();
		//No metadata is available, so show only what the item itself provides.
			outer.dismissLoading();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.refreshTrackInfoViews();
			
			outer.showingTrackInfo = true;
			outer.showDialog(2);
				// The label separates this path from the metadata callback in analytics.
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
