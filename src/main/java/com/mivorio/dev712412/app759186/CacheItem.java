package com.mivorio.dev712412.app759186;

/**
 * One entry of an AudioCacheMap: the download state of a track URL and the local file it is
 * stored in.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public String filePath = "";
    public boolean cached;
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
