/*
 * Passes fetched metadata for one AudioItem to its Audio275072 activity, and stores the file URL
 * on the activity for two status codes.
 */
package com.mivorio.dev712412.app759186;

final class TrackFetchListener implements MetadataFetchTask.ResultListener
{
	final Audio275072 owner;
	final AudioItem item;

	TrackFetchListener(Audio275072 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadataFetched(FetchedMetadata m)
	{
		// The metadata is applied to the item this listener was created for.
		owner.applyFetchedMetadata(item, m);
	}

	@Override
	public final void onFetchStatus(String fileUrl, int status)
	{
		// only the status codes -3 and -1 remember the url
		switch(status)
		{
		case -3:
		case -1:
			owner.lastMetadataUrl = fileUrl;
			break;
		}
	}
}
