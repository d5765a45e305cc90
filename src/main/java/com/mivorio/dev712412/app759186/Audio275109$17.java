/*
 * Fills the track info fields of an Audio275109 screen from the fetched metadata for one item and
 * then opens its info dialog, replacing dialog 3 with dialog 2.
 */
package com.mivorio.dev712412.app759186;

final class Audio275109$17 implements MetadataCallback
    {
        final Audio275109 audio;
        final AudioItem item;

        Audio275109$17(Audio275109 audio1, AudioItem audioitem)
        {
            audio = audio1;
            item = audioitem;
        }

        @Override
        public final void onMetadata(TrackMetadata trackmetadata)
        {
            audio.removeDialog(3);
            audio.finishTrackInfoRequest();
            audio.trackInfoTitle = item.title;
            // Null metadata still shows the dialog, with empty artist, album and genre.
            if(trackmetadata != null)
            {
                audio.trackInfoArtist = trackmetadata.artist;
                audio.trackInfoAlbum = trackmetadata.album;
                audio.trackInfoGenre = trackmetadata.genre;
            } else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoGenre = "";
            }
            audio.trackInfoComment = "";
            audio.trackInfoDescription = item.description;
            // Views are refreshed before the availability flag is set and before dialog 2 is
            // shown.
            audio.updateTrackInfoViews();
            audio.trackInfoAvailable = true;
            Audio275109.resetAlbumArt(audio);
            audio.showDialog(2);
            // This label sets the path apart from the AssetFileDescriptor error path, which logs
            // the same event.
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }
