/*
 * Receives metadata fetch results for one AudioItem and hands them to its Audio275100 owner.
 */
package com.mivorio.dev712412.app759186;

final class Audio275100$16 implements MetadataFetchTask.ResultListener {

    final Audio275100 owner;
    final AudioItem item;

    Audio275100$16(Audio275100 audio275100, AudioItem audioitem) {
        super();
        owner  = audio275100;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata2 trackmetadata2) {
        // Passes the owner, the item and the metadata on to Audio275100.access$3100.
        Audio275100.access$3100(owner, item, trackmetadata2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 store the message s in owner.lastBadHtml; other codes are
        // ignored.
        switch (i) {
        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;
        }
    }
}
