package com.ss.union.util;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners in the order they were added, each at most once. Iteration runs over a snapshot, so a
 * listener may add or remove listeners while it is being called.
 */
public class ListenerList<E> implements Iterable<E> {

    private final CopyOnWriteArrayList<E> listeners = new CopyOnWriteArrayList<>();

    public void add(E listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void remove(E listener) {
        listeners.remove(listener);
    }

    public boolean isEmpty() {
        return listeners.isEmpty();
    }

    public void clear() {
        listeners.clear();
    }

    @Override
    public Iterator<E> iterator() {
        return listeners.iterator();
    }
}
