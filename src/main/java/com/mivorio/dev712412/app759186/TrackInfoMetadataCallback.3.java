/*
 * Handles retrieved TrackMetadata for one AudioItem. It closes dialog 3, stops the track info task
 * and fills the activity's info fields, taking album, artist and year from the metadata or
 * blanking them when it is null, then shows dialog 2.
 */
package com.mivorio.dev712412.app759186;

final class TrackInfoMetadataCallback implements MetadataCallback
{
	final Audio275072 owner;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio275072 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadataRetrieved(TrackMetadata md)
	{
		owner.removeDialog(3);
		
		owner.stopTrackInfoTask();
		
		owner.infoTitle = item.title;
		if(md != null)
		{
			owner.infoAlbum = md.album;
			owner.infoArtist = md.artist;
			owner.infoYear = md.year;
		}
		else
		{
			owner.infoAlbum = "";
			owner.infoArtist = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfo();
		
		owner.trackInfoShown = true;

		// Here the dialog is reset after the fields are filled, whereas TrackInfoErrorTask resets
		// it before.
		owner.resetTrackInfoDialog();
		owner.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
