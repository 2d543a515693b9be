/*
 * Base type for parsed pieces, with a buffer that subclasses grow character by character.
 */
package com.jalrorio.pathway.morpheme;

public abstract class Morpheme {

    protected StringBuilder sb = new StringBuilder();

    public void addChar(char c) {

        sb.append(c);
    }
}
