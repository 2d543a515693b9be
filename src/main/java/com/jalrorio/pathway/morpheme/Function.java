/*
 * Parsed function call holding a name and an ordered argument list, which the parser fills through
 * the setters with text and nested calls.
 */
package com.jalrorio.pathway.morpheme;

import java.util.Deque;

public class Function extends Morpheme {

    private String functionName;
    private Deque<Morpheme> arguments;

    public String getFunctionName() {

        return functionName;
    }

    public void setFunctionName(String functionName) {

        this.functionName = functionName;
    }

    public Deque<Morpheme> getArguments() {

        return arguments;
    }

    public void setArguments(Deque<Morpheme> arguments) {

        this.arguments = arguments;
    }

    @Override
    public String toString() {

        // Used for display only; the evaluator never calls it on a Function.
        return functionName + "(" + arguments + ")";
    }
}
