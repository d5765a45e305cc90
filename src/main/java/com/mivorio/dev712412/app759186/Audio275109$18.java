/*
 * Shows track info for one item with only its title and description, blanking the metadata fields,
 * on the path logged as an AssetFileDescriptor error.
 */
package com.mivorio.dev712412.app759186;

final class Audio275109$18
        implements Runnable
    {
        final Audio275109 audio;
        final AudioItem item;

        Audio275109$18(Audio275109 audio1, AudioItem audioitem)
        {
            audio = audio1;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            // Follows the same steps as the metadata callback, except that album art is reset
            // before the fields are filled.
            audio.removeDialog(3);
            audio.finishTrackInfoRequest();
            Audio275109.resetAlbumArt(audio);
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
            audio.trackInfoComment = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackInfoViews();
            audio.trackInfoAvailable = true;
            audio.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
