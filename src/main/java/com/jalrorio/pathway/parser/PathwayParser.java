/*
 * Parses a template of literal text and brace-delimited calls into a flat, ordered deque of Str
 * and Function morphemes for the Evaluator. read handles top-level text, readExpression the calls
 * inside one brace, readFunction a single name and its arguments, readArguments the
 * comma-separated items, and readStringWithQuote a quoted literal. Each helper returns the index
 * of the character that closed it, so the caller's loop increment steps past that character. For
 * example, a{f('x y',{g()})}b yields Str a, then Function f with arguments Str x y and Function g,
 * then Str b.
 */
package com.jalrorio.pathway.parser;

import com.jalrorio.pathway.morpheme.Function;
import com.jalrorio.pathway.morpheme.Morpheme;
import com.jalrorio.pathway.morpheme.Str;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

public class PathwayParser {

    public Deque<Morpheme> parser(String expression) throws ParserException {

        Objects.requireNonNull(expression, "expression");
        Deque<Morpheme> stack = new ArrayDeque<>();
        read(expression, stack);

        return stack;
    }

    private void read(String expression, Deque<Morpheme> stack) throws ParserException {

        Morpheme currentNode = null;

        for (int i = 0; i < expression.length(); i++) {

            char c = expression.charAt(i);
            if (c == Symbol.leftBrace) {
                // Pending text is pushed before the call is read because readFunction adds the
                // Function to this same deque, and pushing afterwards would reverse their order.
                if (currentNode != null) {
                    stack.add(currentNode);
                    // The text restarts as an empty Str rather than null, so an input such as
                    // a{f()} ends with an extra empty Str, which evaluates to nothing.
                    currentNode = new Str();
                }
                i = readExpression(i + 1, expression, stack);
            } else {
                if (currentNode == null) {
                    currentNode = new Str();
                }
                currentNode.addChar(c);
            }
        }

        if (currentNode != null) {
            stack.add(currentNode);
        }
    }

    /**
     * Several calls may sit back to back in one brace, as in {f()g()}, and each becomes its own
     * morpheme.
     */
    private int readExpression(int index, String expression, Deque<Morpheme> stack) throws ParserException {

        for (int i = index; i < expression.length(); i++) {
            char c = expression.charAt(i);
            if (c == Symbol.rightBrace) {
                return i;
            }

            i = readFunction(i, expression, stack);
        }

        throw new ParserException("Expression is not closed");
    }

    /**
     * The name is every character before the first opening parenthesis, taken verbatim, spaces
     * included.
     */
    private int readFunction(int index, String expression, Deque<Morpheme> stack) throws ParserException {

        Function function = new Function();
        StringBuilder fName = new StringBuilder();

        for (int i = index; i < expression.length(); i++) {
            char c = expression.charAt(i);
            if (c == Symbol.leftCurves) {

                function.setFunctionName(fName.toString());
                Deque<Morpheme> arguments = new ArrayDeque<Morpheme>();
                i = readArguments(i + 1, expression, arguments);
                function.setArguments(arguments);
                stack.add(function);
                return i;
            }
            fName.append(c);
        }

        throw new ParserException("Function '" + fName + "' require arguments list");
    }

    /**
     * Outside quotes, spaces and tabs are dropped and empty items are skipped, so f( a , ,b ) gets
     * the arguments a and b, and f('') gets no argument at all.
     */
    private int readArguments(int index, String expression, Deque<Morpheme> stack) throws ParserException {

        StringBuilder argument = new StringBuilder();

        for (int i = index; i < expression.length(); i++) {
            char c = expression.charAt(i);
            switch (c) {
            case Symbol.methodSeparator:
                if (argument.length() > 0) {
                    stack.add(new Str(argument.toString()));
                    argument = new StringBuilder();
                }
                break;
            case Symbol.rightCurves:
                if (argument.length() > 0) {
                    stack.add(new Str(argument.toString()));
                }
                return i;
            case Symbol.quote:
                // Quoted text joins whatever is already in the buffer, so x'y z' gives the single
                // argument xy z.
                i = readStringWithQuote(i + 1, expression, argument);
                break;
            case Symbol.leftBrace:
                // A nested call must be wrapped in braces; its Function goes straight into this
                // argument list, after any text read before it.
                if (argument.length() > 0) {
                    stack.add(new Str(argument.toString()));
                    argument = new StringBuilder();
                }
                i = readExpression(i + 1, expression, stack);
                break;
            case ' ':
                break;
            case '\t':
                break;
            default:
                argument.append(c);
                break;
            }
        }

        throw new ParserException("Function is not closed");
    }

    /**
     * A backslash makes the next character literal, so an escaped quote is kept. A backslash as
     * the very last character is kept as it is, and the exception is then thrown for the missing
     * closing quote.
     */
    private int readStringWithQuote(int index, String expression, StringBuilder string) throws ParserException {

        for (int i = index; i < expression.length(); i++) {
            char c = expression.charAt(i);
            if (c == Symbol.quote) {
                return i;
            } else if (c == '\\' && i + 1 < expression.length()) {
                i++;
                string.append(expression.charAt(i));
            } else {
                string.append(c);
            }
        }

        throw new ParserException("String quota is not closed");
    }
}
