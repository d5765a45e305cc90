/*
 * Run against its owner, this replaces one dialog with another showing track info for a single
 * item. It clears recent metadata, fills the title and description from the item while blanking
 * the other fields, refreshes the display and logs an analytics event.
 */
package com.mivorio.dev712412.app759186;

// Inner Class
final class Audio275057$18
implements Runnable {
	
	final Audio275057 owner;
	final AudioItem item;
 
	Audio275057$18(Audio275057 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		
		owner.removeDialog(3);

		owner.getAndClearRecentMetadata();
		owner.getContentToday();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfo();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);

		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
