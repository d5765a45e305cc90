package com.mivorio.dev712412.app759186;

final class Audio275114ResultListener
	implements MetadataFetchTask.ResultListener
{
	final Audio275114 owner;
	
	final AudioItem item;
	
	Audio275114ResultListener(Audio275114 owner, AudioItem item)
	{
	    this.owner = owner;
	    this.item = item;
	}
  
	@Override
	public final void onError(String url, int code)
	{
	    // Only codes -3 and -1 store the message in trackInfoError; the stream shows without figures.
	    // Any other code is a failed connection: the error toast shows.
	    switch(code)
	    {
	    	case MetadataFetchTask.ERROR_EMPTY_HTML:
	    	case MetadataFetchTask.ERROR_BAD_HTML:
	    	    owner.trackInfoError = url;
	    	    Audio275114.showTrackInfo(owner, item, TrackMetadata2.empty());
	    	    break;
	    	default:
	    	    Audio275114.clearTrackInfo(owner);
	    	    new Audio275114ErrorTask(owner).run();
	    }
	}
  
	@Override
	public final void onResult(TrackMetadata2 metadata)
	{
	    Audio275114.showTrackInfo(owner, item, metadata);
	}
}
