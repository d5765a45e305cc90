/*
 * Fills the activity's track-info fields from one AudioItem and its loaded metadata, then shows
 * dialog 2 and records an analytics event; the title and description always come from the item,
 * not the metadata.
 */
package com.mivorio.dev712412.app759186;

final class TrackInfoLoadListener implements MetadataCallback
{
	final Audio275081 activity;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio275081 newActivity, AudioItem newAudioItem)
	{
		activity = newActivity;
		item = newAudioItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackInfo)
	{
		activity.removeDialog(3);
		activity.resetTrackInfoFields();
		activity.trackInfoTitle = item.title;
		
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
			
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		// Unlike TrackInfoErrorTask, this calls prepareTrackInfoDialog after the views are
		// refreshed rather than before.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", 
				"MediaMetadata");        
	}

}
