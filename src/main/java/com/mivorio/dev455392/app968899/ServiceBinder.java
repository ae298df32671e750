/*
 * Gives a bound client the service object itself, so it calls its methods directly; getService
 * returns the constructor's argument.
 */
package com.mivorio.dev455392.app968899;

import android.os.Binder;

/** What a bound client gets from a local service: the service itself. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
