/*
 * Shows the track-info dialog for one AudioItem with only its title and description, blanking
 * artist, album, year and shoutcast text, and logs an analytics event for the AssetFileDescriptor
 * error path.
 */
package com.mivorio.dev712412.app759186;

final class Audio275095$18 implements Runnable {
    final Audio275095 activity;

    final AudioItem item;

    Audio275095$18(Audio275095 audio275095, AudioItem pAudioItem) {
        super();
        this.activity = audio275095;
        this.item = pAudioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Unlike the metadata callback, this resets the dialog before the fields are filled.
        this.activity.resetTrackInfoDialog();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
