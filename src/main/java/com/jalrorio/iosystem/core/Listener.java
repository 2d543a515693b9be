package com.jalrorio.iosystem.core;

/**
 * Listener interface for callback mechanism
 */
public interface Listener {

    /**
     * Notify that the method has been called
     *
     * @param args custom arguments
     */
    void call(Object... args);
}
