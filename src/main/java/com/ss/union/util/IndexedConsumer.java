/*
 * Single-method callback receiving an element together with an integer index.
 */
package com.ss.union.util;

public interface IndexedConsumer<E> {
    void insert(int idx, E elem);
}
