/*
 * Checked exception for evaluation failures, carrying a message or wrapping the exception that
 * caused it.
 */
package com.jalrorio.pathway.compiler;

public class CompilerException extends Exception {

    private static final long serialVersionUID = 79539405957995094L;

    public CompilerException(Exception e) {

        super(e);
    }

    public CompilerException(String string) {
        
        super(string);
    }

}
