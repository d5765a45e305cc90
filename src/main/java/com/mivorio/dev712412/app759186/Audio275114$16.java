package com.mivorio.dev712412.app759186;

final class Audio275114$16
	implements MetadataFetchTask.ResultListener
{
	final Audio275114 this$0;
	
	final AudioItem val$item;
	
	Audio275114$16(Audio275114 this$0, AudioItem paramAudioItem)
	{
	    this.this$0 = this$0;
	    this.val$item = paramAudioItem;
	}
  
	@Override
	public final void onStatus(String paramString, int paramInt)
	{
	    // Only codes -3 and -1 store the message in trackInfoError. Any other code is ignored.
	    switch(paramInt)
	    {
	    	case -3:
	    	case -1:
	    	    this.this$0.trackInfoError = paramString;
	    	    break;
	    }
	}
  
	@Override
	public final void onMetadataFetched(TrackMetadata2 paramTrackMetadata2)
	{
	    Audio275114.access$3100(this.this$0, this.val$item, paramTrackMetadata2);
	}
}
