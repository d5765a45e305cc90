package com.mivorio.dev712412.app759186;

/**
 * Passes one item's fetched metadata on to the activity.
 */
final class TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
	final Audio275077 this$0;
	final AudioItem val$item;

	TrackInfoResultListener(Audio275077 activity, AudioItem item)
	{
		super();
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata)
	{
		Audio275077.access$3100(this$0, val$item, metadata);
	}

	@Override
	public final void onError(String html, int status)
	{
		// Only statuses -3 and -1 keep the returned HTML on the activity. Other statuses are
		// ignored.
		switch (status)
		{
			case -3:
				this$0.lastBadHtml = html;
				break;
			case -1:
				this$0.lastBadHtml = html;
				break;
		}
	}
}
