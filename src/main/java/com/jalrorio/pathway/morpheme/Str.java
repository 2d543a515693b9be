/*
 * Literal text morpheme whose value is whatever its buffer holds, whether seeded by the
 * constructor or appended later.
 */
package com.jalrorio.pathway.morpheme;

public class Str extends Morpheme {

    public Str(String string) {

        sb.append(string);
    }

    public Str() {

    }

    @Override
    public String toString() {

        return sb.toString();
    }
}
