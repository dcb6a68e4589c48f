/*
 * Carries parallel arrays of message ids and throwables, where entry i pairs msgIds[i] with
 * exceptions[i]. Null throwables are allowed. getMessage and both printStackTrace overrides skip
 * null entries and report only the non-null ones.
 */
package com.zalrizo.eltrader.engine;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Collects the exceptions raised while sending several messages,
 * one entry per message id.
 */
public class ELTSendMessagesException extends ELTEngineException {
	private static final long serialVersionUID = 1L;

	private int[] msgIds;
    private Throwable[] exceptions;

    public ELTSendMessagesException(int[] msgIds, Throwable[] exceptions) {
        // Equal lengths keep getMsgIdAt and getExceptionAt valid for every index below
        // getExceptionCount. The arrays are stored as passed, with no copy.
        if (msgIds.length != exceptions.length) {
            throw new IllegalArgumentException("msgIds and exceptions arrays must be the same size");
        }

        this.msgIds = msgIds;
        this.exceptions = exceptions;
    }

    public int getMsgIdAt(int index) {
        return msgIds[index];
    }

    public Throwable getExceptionAt(int index) {
        return exceptions[index];
    }

    public int getExceptionCount() {
        return exceptions.length;
    }

    @Override
	public String getMessage() {
        StringBuilder sb = new StringBuilder();
        int count = exceptions.length;

        // Indexes in the text are array positions, not message ids. Example: [e0, null, e2] gives
        // "Message at index 0 : m0, Message at index 2 : m2".
        for (int i = 0; i < count; i++) {
            if (exceptions[i] != null) {
                sb.append("Message at index " + i + " : " + exceptions[i].getMessage());

                if (i < count - 1) {
                    sb.append(", ");
                }
            }
        }

        return sb.toString();
    }

    @Override
	public void printStackTrace(PrintWriter pw) {
        // Prints each non-null entry's trace while holding the writer's lock, so threads that also
        // lock this writer cannot interleave. This exception's own trace is not printed.
        synchronized (pw) {
            for (Throwable element : exceptions) {
                if (element != null) {
                    element.printStackTrace(pw);
                }
            }
        }
    }

    @Override
	public void printStackTrace(PrintStream ps) {
        synchronized (ps) {
            for (Throwable element : exceptions) {
                if (element != null) {
                    element.printStackTrace(ps);
                }
            }
        }
    }
	
	
}
