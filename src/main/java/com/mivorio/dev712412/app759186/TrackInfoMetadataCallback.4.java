/*
 * Callback that fills the Audio275077 activity's track-info fields from the AudioItem title and
 * description and from any metadata received. It then swaps dialog 3 for dialog 2 and logs an
 * analytics event for the metadata path.
 */
package com.mivorio.dev712412.app759186;

final class TrackInfoMetadataCallback
	implements MetadataCallback
{
	final Audio275077 this$0;
	final AudioItem val$item;

	TrackInfoMetadataCallback(Audio275077 activity, AudioItem item)
	{
		super();
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		this$0.removeDialog(3);
		Audio275077.access$4900(this$0);
		this$0.trackInfoTitle = val$item.title;
		// Null metadata sets artist, album and year to empty strings, so they never stay null.
		if (metadata != null)
		{
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio275077.access$4700(this$0);
		this$0.showingTrackInfo = true;
		Audio275077.access$5200(this$0);
		this$0.showDialog(2);
		com.mivorio.dev712412.app759186.Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
