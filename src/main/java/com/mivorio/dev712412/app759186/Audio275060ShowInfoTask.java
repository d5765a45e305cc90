/*
 * Runnable that shows track info for one AudioItem without any metadata: only the item's title and
 * description are used, and artist, album, genre and comment are blanked. It follows the same
 * sequence as the metadata callback, from removing dialog 3 and stopping the task to showing
 * dialog 2.
 */
package com.mivorio.dev712412.app759186;

final class Audio275060ShowInfoTask implements Runnable {
        final Audio275060 audio;
        final AudioItem item;

        Audio275060ShowInfoTask(Audio275060 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            this.audio.stopTrackInfoTask();
            // Here the view is cleared before the fields are filled, whereas the metadata callback
            // clears it after updating the text.
            this.audio.clearTrackInfoView();
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoGenre = "";
            this.audio.trackInfoComment = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.updateTrackInfoText();
            this.audio.trackInfoAvailable = true;
            this.audio.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
