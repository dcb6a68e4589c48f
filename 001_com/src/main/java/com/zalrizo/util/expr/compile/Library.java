package com.zalrizo.util.expr.compile;

import gnu.jel.DVMap;

import java.util.Hashtable;

/**
 * Functions and variables a compiled expression may use: the static methods of the function
 * classes, and the fields of the record through the value provider classes and the resolver.
 */
public class Library extends gnu.jel.Library {

    /**
     * Only forwards to gnu.jel.Library, with the arguments in its constructor's order.
     */
    public Library(Class[] staticLib, Class[] dynamicLib, Class[] dotClasses, DVMap resolver, Hashtable cnmap) {
        super(staticLib, dynamicLib, dotClasses, resolver, cnmap);
    }
}
