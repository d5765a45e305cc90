/*
 * Forwards metadata fetch results for one audio item to its Audio275109 screen, and keeps the
 * status message only for status codes -3 and -1.
 */
package com.mivorio.dev712412.app759186;

final class Audio275109$16 implements MetadataFetcher.ResultListener
    {
        final Audio275109 audio;
        final AudioItem item;

        Audio275109$16(Audio275109 audio1, AudioItem audioitem)
        {
            audio = audio1;
            item = audioitem;
        }

        @Override
        public final void onResult(TrackMetadata2 trackmetadata2)
        {
            audio.handleTrackMetadata(item, trackmetadata2);
        }

        @Override
        public final void onStatus(String s, int i)
        {
            // Other status codes leave the last stored message unchanged.
            if(i != -3 && i != -1)
            {
                return;
            } else
            {
                audio.lastMetadataMessage = s;
                return;
            }
        }
    }
