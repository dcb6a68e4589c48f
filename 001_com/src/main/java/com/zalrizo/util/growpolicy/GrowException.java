/*
 * Checked exception a grow policy throws when it cannot supply a new size.
 */
package com.zalrizo.util.growpolicy;

public class GrowException extends Exception {
    private static final long serialVersionUID = 1L;

    public GrowException(String message) {
        super(message);
    }
}
