/*
 * Closes dialog 3, stops the track info task and shows dialog 2 with only the item's title and
 * description, recording an AssetFileDescriptor error event.
 */
package com.mivorio.dev712412.app759186;

final class TrackInfoErrorTask implements Runnable
{
	final Audio275072 owner;
	final AudioItem item;

	TrackInfoErrorTask(Audio275072 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		owner.stopTrackInfoTask();
		
		owner.resetTrackInfoDialog();
		owner.infoTitle = item.title;
		// Album, artist, year and comment are blanked so values from an earlier track are not
		// shown.
		owner.infoAlbum = "";
		owner.infoArtist = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfo();
		
		owner.trackInfoShown = true;
		owner.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
