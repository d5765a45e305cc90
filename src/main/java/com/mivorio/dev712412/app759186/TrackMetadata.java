package com.mivorio.dev712412.app759186;

/**
 * Tags read from an audio asset or file, shown in the track info dialog.
 */
public class TrackMetadata
{
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
