/*
 * Keeps a thread-safe listener set for Observable implementations: adds and removes are
 * synchronized, and subclasses notify from the snapshot that getListeners returns.
 */
package obnerel.li.core.impl;

import java.util.ArrayList;
import java.util.List;

import obnerel.li.framework.api.Observable;

/**
 * Keeps the listener list of an Observable.
 */
public class BaseObservable<T> implements Observable<T> {
    private final List<T> listeners = new ArrayList<>();

    @Override
    public synchronized void addListener(T listener) {
        // Nulls and repeats are dropped, so each listener appears once and is told once per
        // notification.
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public synchronized void removeListener(T listener) {
        this.listeners.remove(listener);
    }

    /**
     * A copy, so a listener may add or remove listeners while the list is walked.
     */
    protected synchronized List<T> getListeners() {
        return new ArrayList<>(this.listeners);
    }
}
