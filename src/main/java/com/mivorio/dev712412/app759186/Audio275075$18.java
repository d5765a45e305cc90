/*
 * Shows the track-info dialog with only the item's title and description and blank artist, album,
 * year and shoutcast fields, then logs an analytics event for the error case.
 */
package com.mivorio.dev712412.app759186;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio275075 owner;
	final AudioItem item;

	TrackInfoErrorRunnable(final Audio275075 audio275075, final AudioItem item)
	{
		owner = audio275075;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog('\003');
		owner.clearTrackInfo();
		// Unlike the metadata callback, the dialog is prepared here before the fields are filled.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog((byte)2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
