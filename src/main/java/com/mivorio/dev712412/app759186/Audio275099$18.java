/*
 * Shows track info for one AudioItem using only its title and description, with the other fields
 * empty, and logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev712412.app759186;

final class Audio275099$18 implements Runnable {
	final Audio275099 owner;

	Audio275099$18(Audio275099 owner,
			AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio275099.access$4900(this.owner);
		Audio275099.access$5200(this.owner);
		// The same fields are set as in the metadata callback, so dialog 2 never shows artist,
		// album or year left over from an earlier track.
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio275099.access$4700(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}

	private final AudioItem item;
}
