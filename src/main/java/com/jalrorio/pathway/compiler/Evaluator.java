/*
 * Turns a parsed morpheme sequence into one string. Text morphemes are copied as they are. Each
 * function call is resolved by evaluating its arguments first and then invoking the method with
 * that name on the Environment.
 */
package com.jalrorio.pathway.compiler;

import com.jalrorio.pathway.morpheme.Function;
import com.jalrorio.pathway.morpheme.Morpheme;
import com.jalrorio.pathway.morpheme.Str;

import java.util.Deque;

public class Evaluator {

    private Deque<Morpheme> syntaxTree;

    public Evaluator(Deque<Morpheme> syntaxTree) {

        this.syntaxTree = syntaxTree;
    }

    public String evaluation(Environment environment) throws CompilerException {

        return exec(environment);
    }

    /**
     * Morphemes are matched by exact class, so any other type, including a subclass of Str or
     * Function, adds nothing to the result.
     */
    private String exec(Environment environment) throws CompilerException {

        StringBuilder answer = new StringBuilder();

        for (Morpheme morpheme : syntaxTree) {

            if (morpheme.getClass() == Str.class) {
                answer.append(morpheme);
            } else if (morpheme.getClass() == Function.class) {
                answer.append(func((Function) morpheme, environment));
            }
        }

        return answer.toString();
    }

    /**
     * Arguments are resolved depth-first, left to right, and each nested result keeps its
     * position, so f('a',{g()}) runs g first and then calls f with a and g's result.
     */
    private String func(Function function, Environment environment) throws CompilerException {

        Deque<Morpheme> args = function.getArguments();
        String[] argsString = new String[args.size()];

        int i = 0;
        for (Morpheme m : args) {

            if (m.getClass() == Str.class) {
                argsString[i++] = m.toString();
            } else {
                argsString[i++] = func((Function) m, environment);
            }
        }

        return environment.exec(function.getFunctionName(), argsString);
    }

}
