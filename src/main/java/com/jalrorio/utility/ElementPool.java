/*
 * Reuses objects in first-in, first-out order. computeIfAbsent takes the oldest returned element
 * or builds a new one from the supplier, and returnResource appends to the tail.
 */
package com.jalrorio.utility;

import java.util.Deque;
import java.util.LinkedList;
import java.util.function.Supplier;

/**
 * 
 * @param <T>
 * this class is not thread safe
 */
public class ElementPool<T> {

    private Supplier<T> creator;
    private Deque<T> deque = new LinkedList<>();

    public ElementPool(Supplier<T> creator) {

        this.creator = creator;
    }

    public final T computeIfAbsent() {

        T t = deque.poll();
        if (t == null) {
            return creator.get();
        }
        return t;
    }

    /**
     * Returns null when the pool is empty, instead of creating an element.
     */
    public final T poll() {

        return deque.poll();
    }
    
    public final void returnResource(T t) {
        
        deque.add(t);
    }
}
