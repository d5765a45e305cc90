/*
 * Forwards track-info results for one AudioItem to the activity: loaded info is shown, and only
 * errors with response code -1 or -3 store their HTML.
 */
package com.mivorio.dev712412.app759186;

final class AudioFileSelectListener implements LoaderCallbacks.ResultListener
{
	final Audio275081 activity;
	final AudioItem item;
	
	AudioFileSelectListener(Audio275081 newActivity, AudioItem newAudioItem)
	{
		activity = newActivity;
		item = newAudioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackMetadata2 trackInfo)
	{
		activity.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onTrackInfoError(String html, int responseCode) 
	{
	    if ((responseCode == -1) || (responseCode == -3))
	    {
	    	activity.lastBadHtml = html;
	    }		
	}

}
