package com.mivorio.dev712412.app759186;

final class Audio275114ResultListener
	implements MetadataFetchTask.ResultListener
{
	final Audio275114 this$0;
	
	final AudioItem val$item;
	
	Audio275114ResultListener(Audio275114 this$0, AudioItem paramAudioItem)
	{
	    this.this$0 = this$0;
	    this.val$item = paramAudioItem;
	}
  
	@Override
	public final void onError(String paramString, int paramInt)
	{
	    // Only codes -3 and -1 store the message in trackInfoError; the stream shows without figures.
	    // Any other code is a failed connection: the error toast shows.
	    switch(paramInt)
	    {
	    	case -3:
	    	case -1:
	    	    this.this$0.trackInfoError = paramString;
	    	    Audio275114.showTrackInfo(this.this$0, this.val$item, TrackMetadata2.empty());
	    	    break;
	    	default:
	    	    Audio275114.clearTrackInfo(this.this$0);
	    	    new Audio275114ErrorTask(this.this$0).run();
	    }
	}
  
	@Override
	public final void onResult(TrackMetadata2 paramTrackMetadata2)
	{
	    Audio275114.showTrackInfo(this.this$0, this.val$item, paramTrackMetadata2);
	}
}
