/*
 * Wraps the service object in a Binder. A client in the same process casts the IBinder it receives
 * back to ServiceBinder and calls getService.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.os.Binder;

/**
 * Binder a local service hands out from onBind, so a bound caller in the same process can reach
 * the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
