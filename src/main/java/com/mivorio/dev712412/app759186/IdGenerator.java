package com.mivorio.dev712412.app759186;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the process, so pending intents built from equal
 * intents are not merged.
 */
public class IdGenerator
{
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static int next()
    {
        return nextId.getAndIncrement();
    }
}
