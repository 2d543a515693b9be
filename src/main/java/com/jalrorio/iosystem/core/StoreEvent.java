package com.jalrorio.iosystem.core;

/**
 * Events a Listener can be registered for. WRITE listeners receive (rule key, bytes); FLUSH
 * listeners receive (rule key, lines, bytes, start).
 */
public enum StoreEvent {
    WRITE, FLUSH
}
