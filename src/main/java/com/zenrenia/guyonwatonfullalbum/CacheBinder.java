/*
 * Stores the service passed at construction and returns that same object, typed as T, from
 * getService.
 */
package com.zenrenia.guyonwatonfullalbum;

import android.os.Binder;

/**
 * Hands the bound service to the client that binds it.
 */
public class CacheBinder<T extends AudioCacheController> extends Binder {
    private final T service;

    public CacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
