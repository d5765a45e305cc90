/*
 * Receives the outcome of a metadata fetch for one AudioItem. A result goes to
 * Audio275113.access$3100 together with the owner and the item. For error codes -3 or -1, the
 * message is stored in owner.lastBadInfoHtml; other error codes are ignored.
 */
package com.mivorio.dev712412.app759186;

final class Audio275113$16
        implements MetadataFetchTask.ResultListener
{

    @Override
    public final void onResult(TrackMetadata2 trackmetadata2)
    {
        Audio275113.access$3100(owner, item, trackmetadata2);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            owner.lastBadInfoHtml = s;
    }

    final Audio275113 owner;
    final AudioItem item;

    Audio275113$16(Audio275113 audio275113, AudioItem audioitem)
    {
        owner = audio275113;
        item = audioitem;
    }
}
