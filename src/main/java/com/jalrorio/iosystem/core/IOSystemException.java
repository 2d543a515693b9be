/*
 * Checked exception from IOSystem's write and flush paths, carrying a message such as an undefined
 * rule or wrapping the underlying I/O, parser or naming failure.
 */
package com.jalrorio.iosystem.core;

/**
 * Throws exception for call ways write and flush
 */
public class IOSystemException extends Exception {

    private static final long serialVersionUID = -1229050828511709319L;

    public IOSystemException() {
        super();
    }

    public IOSystemException(String message) {
        super(message);
    }

    public IOSystemException(Throwable _e) {
        super(_e);
    }

    public IOSystemException(String message, Throwable _e) {
        super(message, _e);
    }

}
