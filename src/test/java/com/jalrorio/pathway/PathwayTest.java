/*
 * Tests the pattern language alone. PathwayParser parses a pattern and Evaluator runs it against
 * an Environment, whose public String methods taking String[] act as functions. Text outside
 * braces is copied as it is.
 */
package com.jalrorio.pathway;

import com.jalrorio.pathway.compiler.CompilerException;
import com.jalrorio.pathway.compiler.Environment;
import com.jalrorio.pathway.compiler.Evaluator;
import com.jalrorio.pathway.parser.ParserException;
import com.jalrorio.pathway.parser.PathwayParser;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PathwayTest {

    /**
     * Joining with "+" and upper-casing shows in the result exactly which arguments the function
     * received.
     */
    public static class Upper extends Environment {
        public String up(String[] args) {
            return String.join("+", args).toUpperCase();
        }
    }

    private static String evaluate(String pattern) throws Exception {
        return new Evaluator(new PathwayParser().parser(pattern)).evaluation(new Upper());
    }

    @Test
    void evaluatesTextAroundCalls() throws Exception {
        // The space after the comma is dropped, while quoted 'y z' keeps its own; a nested call is
        // evaluated first and its result passed as an argument.
        assertEquals("a-X+Y Z-b", evaluate("a-{up(x, 'y z')}-b"));
        assertEquals("[X+Y]", evaluate("[{up(x,{up(y)})}]"));
    }

    @Test
    void rejectsUnclosedPiecesAndUnknownFunctions() {
        // A missing "}", a ")" missing before "}" and an unclosed quote fail while parsing; an
        // unknown function fails only at evaluation.
        assertThrows(ParserException.class, () -> evaluate("a{up(x)"));
        assertThrows(ParserException.class, () -> evaluate("{up(x}"));
        assertThrows(ParserException.class, () -> evaluate("{up('x)}"));
        assertThrows(CompilerException.class, () -> evaluate("{down(x)}"));
    }
}
