/*
 * Handles a metadata result for one AudioItem: it stops the pending track-info work, fills the
 * Audio275060 track-info fields from the item and the metadata, and then shows dialog 2 in place
 * of dialog 3. The item always supplies the title and description, while artist, album and genre
 * come from the metadata when it is present.
 */
package com.mivorio.dev712412.app759186;

final class Audio275060MetadataCallback implements MetadataCallback {
        final Audio275060 audio;
        final AudioItem item;

        Audio275060MetadataCallback(Audio275060 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override // com.mivorio.dev712412.app759186.MetadataCallback
        public final void onMetadata(TrackMetadata trackMetadata) {
            this.audio.removeDialog(3);
            this.audio.stopTrackInfoTask();
            this.audio.trackInfoTitle = this.item.title;
            // A null result still shows the dialog, with artist, album and genre blanked rather
            // than left over from an earlier track.
            if (trackMetadata != null) {
                this.audio.trackInfoArtist = trackMetadata.artist;
                this.audio.trackInfoAlbum = trackMetadata.album;
                this.audio.trackInfoGenre = trackMetadata.genre;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoGenre = "";
            }
            this.audio.trackInfoComment = "";
            this.audio.trackInfoDescription = this.item.description;
            // The text is rebuilt from the fields just set before the available flag is raised and
            // the dialog is shown.
            this.audio.updateTrackInfoText();
            this.audio.trackInfoAvailable = true;
            this.audio.clearTrackInfoView();
            this.audio.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }
