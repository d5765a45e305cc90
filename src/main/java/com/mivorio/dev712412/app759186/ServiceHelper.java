package com.mivorio.dev712412.app759186;

/**
 * Marks a service that clients bind to and reach through ServiceBinder.
 */
public interface ServiceHelper
{
}
