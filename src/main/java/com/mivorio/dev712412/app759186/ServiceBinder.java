package com.mivorio.dev712412.app759186;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by a local service's onBind. A bound client reaches the service instance
 * through serviceRef; the weak reference keeps the binder from holding a destroyed service.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
