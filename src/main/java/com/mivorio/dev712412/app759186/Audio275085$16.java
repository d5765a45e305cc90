/*
 * Receives a metadata fetch for one AudioItem: success passes the item and metadata to
 * access$3100, and error codes -3 or -1 store the URL in owner.lastBadUrl.
 */
package com.mivorio.dev712412.app759186;

final class Audio275085$16 implements MetadataFetchTask.ResultListener
{
	final Audio275085 owner;
	final AudioItem item;

	Audio275085$16(Audio275085 arg, AudioItem arg1)
	{
		super();
		owner = arg;
		item = arg1;
	}

	@Override
public final void onMetadataFetched(TrackMetadata2 trackMetadata)
	{
		Audio275085.access$3100(owner, item, trackMetadata);
	}

	@Override
	public final void onFetchError(String s, int i)
	{
		if ((i == -3) || (i == -1))
		{
			owner.lastBadUrl = s;
			return;
		}
	}
}
