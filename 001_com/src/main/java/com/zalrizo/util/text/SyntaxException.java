/*
 * An unchecked parse error that also carries the character offset in the scanned text where the
 * problem was detected, read through getPosition.
 */
package com.zalrizo.util.text;

public class SyntaxException extends RuntimeException {

    public SyntaxException(int position, String message, Throwable cause) {
        super(message, cause);
        this.position = position;
    }

    public SyntaxException(int position, String message) {
        super(message);
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
    
    private static final long serialVersionUID = -1217332847956660422L;

    private final int position;

}
