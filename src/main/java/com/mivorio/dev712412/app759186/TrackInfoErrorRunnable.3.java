/*
 * Fills the Audio275077 activity's track-info fields from the AudioItem alone, using its title and
 * description with the other fields blank. It then removes dialog 3, shows dialog 2 and logs an
 * analytics event for the error path.
 */
package com.mivorio.dev712412.app759186;

final class TrackInfoErrorRunnable
	implements Runnable
{

	final Audio275077 this$0;
	final AudioItem val$item;

	TrackInfoErrorRunnable(Audio275077 activity, AudioItem item)
	{
		super();
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio275077.access$4900(this$0);
		Audio275077.access$5200(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio275077.access$4700(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		com.mivorio.dev712412.app759186.Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
