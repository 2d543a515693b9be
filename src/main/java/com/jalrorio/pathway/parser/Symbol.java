/*
 * Delimiter characters the parser switches on: braces, parentheses, the argument comma and the
 * single quote.
 */
package com.jalrorio.pathway.parser;

class Symbol {

    static final char leftBrace = '{';
    static final char rightBrace = '}';
    static final char leftCurves = '(';
    static final char rightCurves = ')';
    static final char methodSeparator = ',';
    static final char quote = '\'';
}
