package com.mivorio.dev712412.app759186;

/* Receives the metadata of a track, or an error while looking it up. */
final class TrackInfoResultListener implements TrackMetadataTask.Callback {

	final Audio275086 owner;
	final AudioItem item;

	TrackInfoResultListener(final Audio275086 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Audio275086.access$3100(owner, item, metadata);
	}

	/**
	 * Only result codes -3 and -1 record the message. Any other code leaves trackInfoError at its
	 * previous value.
	 */
	@Override
	public final void onError(String errorMsg, int resultCode) {
		if ((resultCode == -3) || (resultCode == -1)) {
			owner.trackInfoError = errorMsg;
		}
	}

}
