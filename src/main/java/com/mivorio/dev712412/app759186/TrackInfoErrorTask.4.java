/*
 * Shows the track-info dialog when reading the track failed, using only the item's title and
 * description and blanking artist, album, year and trackInfoShoutcast, then records an analytics
 * event naming the error.
 */
package com.mivorio.dev712412.app759186;

final class TrackInfoErrorTask implements Runnable
{
	final Audio275081 activity;
	final AudioItem item;
	
	TrackInfoErrorTask(Audio275081 newActivity, AudioItem newAudioItem)
	{
		activity = newActivity;
		item = newAudioItem;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.resetTrackInfoFields();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", 
				"Error (AssetFileDescriptor)");         	
	}

}
