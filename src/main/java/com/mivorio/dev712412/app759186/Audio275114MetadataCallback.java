package com.mivorio.dev712412.app759186;

final class Audio275114MetadataCallback
	implements MetadataCallback
{
	final Audio275114 this$0;
	
	final AudioItem val$item;
	
	Audio275114MetadataCallback(Audio275114 this$0, AudioItem paramAudioItem)
	{
	    this.this$0 = this$0;
	    this.val$item = paramAudioItem;
	}
  
	@Override
	public final void onMetadata(TrackMetadata paramTrackMetadata)
	{
	    this.this$0.removeDialog(3);
	    Audio275114.clearTrackInfo(this.this$0);
	    this.this$0.trackTitle = this.val$item.title;
	    // Null metadata clears artist, album and year, so values from an earlier track are not
	    // shown.
	    if (paramTrackMetadata != null)
	    {
	    	this.this$0.trackArtist = paramTrackMetadata.artist;
	    	this.this$0.trackAlbum = paramTrackMetadata.album;
	    	this.this$0.trackYear = paramTrackMetadata.year;
	    }
	    else
	    {
	    	this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
	    }
	    // Station is always cleared, and title and description always come from the item, not the
	    // metadata.
	    this.this$0.trackStation = "";
	    this.this$0.trackDescription = this.val$item.description;
	    Audio275114.updateTrackInfoViews(this.this$0);
	    this.this$0.trackInfoShowing = true;
	    Audio275114.prepareTrackInfoDialog(this.this$0);
	    this.this$0.showDialog(2);
	    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
