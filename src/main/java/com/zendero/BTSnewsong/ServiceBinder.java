package com.zendero.BTSnewsong;

import android.os.Binder;

/**
 * The Binder that a service returns from onBind: it hands a bound client the service itself.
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
