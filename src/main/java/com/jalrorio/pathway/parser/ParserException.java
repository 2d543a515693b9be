/*
 * Checked exception for malformed expressions, such as an unclosed brace, parenthesis or quote.
 */
package com.jalrorio.pathway.parser;

public class ParserException extends Exception {

    private static final long serialVersionUID = -3219909515981547632L;

    public ParserException(String string) {

        super(string);
    }

}
