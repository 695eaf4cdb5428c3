package com.dalnolia.djremixsalamtresnofullbass;

import android.os.Binder;

/**
 * Hands the bound service itself to a client in the same process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
