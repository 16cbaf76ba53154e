/*
 * Holds one service object, set at construction, and returns it typed as T to binding clients.
 */
package com.fentevan.arisha;

import android.os.Binder;

/**
 * Returned by onBind: in-process clients get the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
