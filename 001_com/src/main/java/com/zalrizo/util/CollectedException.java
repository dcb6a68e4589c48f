/*
 * Gathers several throwables into one checked exception so they can be thrown and reported
 * together. getMessage joins the messages of the collected throwables, and both printStackTrace
 * overloads print each collected throwable's trace in turn rather than a trace of this exception.
 * Adding another CollectedException merges its members into this one, so the list stays flat.
 */
package com.zalrizo.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CollectedException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final String MESSAGE_DELIMITER = ", ";

    /**
     * Kept in the order added; getMessage and the stack trace output follow that order.
     */
    protected List<Throwable> exceptions_ = new ArrayList<Throwable>();

    public CollectedException(Throwable[] exceptions) {

        Collections.addAll(exceptions_, exceptions);
    }

    public CollectedException() {

    }

    public Throwable[] getExceptions() {

        // Returns a new array, so callers changing it leave this exception's list untouched.
        return exceptions_.toArray(new Throwable[exceptions_.size()]);
    }

    public int getExceptionCount() {

        return exceptions_.size();
    }

    public Throwable getExceptionAt(int idx) {

        return exceptions_.get(idx);
    }

    public void addException(Throwable th) {

        // Only the members of a nested CollectedException are copied, not the wrapper itself, so
        // messages never nest.
        if (th instanceof CollectedException) {
            exceptions_.addAll(((CollectedException) th).exceptions_);
        } else {
            exceptions_.add(th);
        }
    }

    /**
     * Gets the concatenated error message with MESSAGE_DELIMITER
     * 
     * @see Throwable#getMessage()
     */
    public String getMessage() {

        StringBuilder ret = new StringBuilder();

        // For messages "a" and "b" the result is "a, b"; an empty list gives "", and a null
        // message is appended as "null".
        for (Iterator i = exceptions_.iterator(); i.hasNext();) {
            ret.append(((Throwable) i.next()).getMessage());

            if (i.hasNext()) {
                ret.append(MESSAGE_DELIMITER);
            }
        }

        return ret.toString();
    }

    public void printStackTrace(PrintWriter s) {

        // Locking the writer keeps these traces from interleaving with other output.
        synchronized (s) {
            for (Throwable th : exceptions_) {
                th.printStackTrace(s);
            }
        }
    }

    public void printStackTrace(PrintStream s) {

        synchronized (s) {
            for (Throwable th : exceptions_) {
                th.printStackTrace(s);
            }
        }
    }
}
