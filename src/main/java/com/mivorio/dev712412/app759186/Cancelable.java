package com.mivorio.dev712412.app759186;

/**
 * A request that another thread may cancel; long work checks isCancelled and stops early.
 */
public interface Cancelable
{
    void cancel();

    boolean isCancelled();
}
