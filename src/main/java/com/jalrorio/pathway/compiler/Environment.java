package com.jalrorio.pathway.compiler;

import java.lang.reflect.Method;

/**
 * Functions are public methods of a subclass, each taking one String[] and returning a String;
 * exec finds them by name at runtime.
 */
public class Environment {

    /**
     * 
     * @param name:
     *            function name
     * @param args:
     *            String Array args. not Morpheme. You must use {@link Evaluator} to evaluation args.
     * @return the result of the function
     * @throws CompilerException
     *             if no such function exists or its invocation fails
     */
    public final String exec(String name, String[] args) throws CompilerException {
        try {
            // getMethod sees only public methods, inherited ones included, and the parameter type
            // must be exactly String[].
            Method method = getClass().getMethod(name, args.getClass());
            method.setAccessible(true);
            try {
                // The cast to Object passes the array as the single argument rather than spreading
                // it as varargs.
                return (String) method.invoke(this, (Object) args);
            } catch (Exception e) {
                throw new CompilerException(e);
            }
        } catch (NoSuchMethodException e) {
            throw new CompilerException("Can't not found function named '" + name + "'");
        }
    }
    
    
}
