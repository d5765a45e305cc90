package com.mivorio.dev712412.app759186;

/**
 * Forwards track info retriever results to the owning screen.
 */
final class TrackInfoResultListener implements TrackInfoRetriever.Listener
{
	final Audio275075 owner;
	final AudioItem item;

	TrackInfoResultListener(final Audio275075 audio275075,
			final AudioItem item)
	{
		owner = audio275075;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{

		owner.showTrackInfo(item, trackInfo);
	}

	/**
	 * No dialog or toast is shown for any error code; the message is only kept on the owner.
	 */
	@Override
	public final void onError(final String s, final int i)
	{
		// Only these error codes are remembered, the rest are ignored
		if (i == -3 || i == -1)
			owner.lastBadHtml = s;
	}
}
