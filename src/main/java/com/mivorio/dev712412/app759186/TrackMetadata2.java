package com.mivorio.dev712412.app759186;

/**
 * Figures a SHOUTcast server reports in its 7.html page:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song.
 */
public class TrackMetadata2
{
    private static final TrackMetadata2 EMPTY = new TrackMetadata2();

    /** Non-zero while the server has a source connected. */
    public int status;
    public String currentListeners = "";
    public String uniqueListeners = "";
    public String peakListeners = "";
    public String maxListeners = "";
    public String bitrate = "";
    private String songTitle = "";

    /** Stands for "no metadata"; callers compare with ==. */
    public static TrackMetadata2 empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }

    /**
     * Parses the body of a 7.html page, e.g. {@code 3,1,7,32,2,128,Artist - Song}. The song may
     * hold commas. Returns null when the page does not hold the seven fields.
     */
    static TrackMetadata2 parse(String html)
    {
        String body = html.replaceAll("(?is)<head>.*?</head>", "").replaceAll("<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata2 metadata = new TrackMetadata2();
        try {
            metadata.status = Integer.parseInt(fields[1].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.currentListeners = fields[0].trim();
        metadata.peakListeners = fields[2].trim();
        metadata.maxListeners = fields[3].trim();
        metadata.uniqueListeners = fields[4].trim();
        metadata.bitrate = fields[5].trim();
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
