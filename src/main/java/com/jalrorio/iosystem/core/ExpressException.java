/*
 * Checked exception for failures while building a file name, either wrapping a compiler or other
 * error or carrying a message about an unknown meta type or hash name.
 */
package com.jalrorio.iosystem.core;

public class ExpressException extends Exception {
    private static final long serialVersionUID = -980767755302368784L;

    public ExpressException(Exception e) {
        super(e);
    }

    public ExpressException(String message) {
        super(message);
    }
}
