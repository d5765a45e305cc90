/*
 * Forwards a track-info fetch result for one AudioItem to Audio275056, and keeps the raw HTML from
 * some failures.
 */
package com.mivorio.dev712412.app759186;

final class Audio275056$16 implements TrackInfoFetcher.ResultListener {
    final Audio275056 owner;
    final AudioItem   item;
    
    Audio275056$16(Audio275056 audio275056, AudioItem audioitem) {
        owner = audio275056;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReady(TrackMetadata2 trackinfo) {
        Audio275056.handleTrackInfo(owner, item, trackinfo);
    }

    @Override
    public final void onTrackInfoError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the HTML; every other error is ignored.
        if(errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = html;
    }
}
