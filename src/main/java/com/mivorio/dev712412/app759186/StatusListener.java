package com.mivorio.dev712412.app759186;

/**
 * Told of every status set on an entry of an AudioCacheMap.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheState status);
}
