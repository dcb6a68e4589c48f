/*
 * Lets IOException failures travel as an unchecked exception and keeps the original as the cause.
 */
package com.zalrizo.marketdata.itch;

import java.io.IOException;

/**
 * Unchecked wrapper for an IOException.
 */
public class MDItchException extends RuntimeException {
    private static final long serialVersionUID = -67710568349081846L;

    public MDItchException(IOException cause) {
        super(cause);
    }
}
