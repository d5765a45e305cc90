package com.mivorio.dev712412.app759186;

final class Audio275071$16 implements TrackInfoRetriever.Listener {
	Audio275071$16(Audio275071 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.onTrackInfoRetrieved(item, info);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message on the owner. All other codes are ignored.
        switch(i)
        {
        case -3: 
        case -1: 
            owner.trackInfoError = s;
            return;

        default:
        	return;
        }
    }

	final Audio275071 owner;
	final AudioItem item;
}
