/*
 * Runnable that shows the track-info dialog with only the item's title and description, blanking
 * artist, album, genre and comment. It logs an analytics event for the error path. Unlike the
 * metadata callback, it prepares the dialog before filling the fields.
 */
package com.mivorio.dev712412.app759186;

final class Audio275105ShowInfoTask implements Runnable
{
    final Audio275105 audio;
    final AudioItem item;

    Audio275105ShowInfoTask(final Audio275105 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio275105.clearTrackInfo(this.audio);
        Audio275105.prepareTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoGenre = "";
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio275105.updateTrackInfoViews(this.audio);
        this.audio.trackInfoLoaded = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
