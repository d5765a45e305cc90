package com.mivorio.dev712412.app759186;

/**
 * Cancellation flag handed to AudioCacheMap.load and save.
 */
public class CancelToken implements Cancelable
{
    private volatile boolean cancelled;

    @Override
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }
}
