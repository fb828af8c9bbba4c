package com.cyrevik.almobasharon;

import android.os.Binder;

/**
 * The local binder a service returns from onBind; it hands the service itself to the client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Hands over the object itself, so only clients in the same process can use it.
     */
    public T getService() {
        return service;
    }
}
