package com.mivorio.dev712412.app759186;

final class Audio275114ShowInfoTask
	implements Runnable
{
	final Audio275114 this$0;
	
	final AudioItem val$item;
	  
	Audio275114ShowInfoTask(Audio275114 activity, AudioItem item)
	{
	    this.this$0 = activity;
	    this.val$item = item;
	}
  
	/**
	 * Error path: shows the item's own title and description with every fetched field empty. The
	 * analytics label marks it as an error.
	 */
	@Override
	public final void run()
	{
	    this.this$0.removeDialog(3);
	    Audio275114.clearTrackInfo(this.this$0);
	    Audio275114.prepareTrackInfoDialog(this.this$0);
	    this.this$0.trackTitle = this.val$item.title;
	    this.this$0.trackArtist = "";
	    this.this$0.trackAlbum = "";
	    this.this$0.trackYear = "";
	    this.this$0.trackStation = "";
	    this.this$0.trackDescription = this.val$item.description;
	    Audio275114.updateTrackInfoViews(this.this$0);
	    this.this$0.trackInfoShowing = true;
	    this.this$0.showDialog(2);
	    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
