package com.zalrizo.eltrader.engine;

/**
 * Checked exception for message format errors; the int type code tells callers which kind of
 * failure it was, and defaults to UNKNOWN when only a message is given.
 */
public class ELTBadMessageFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    // The general type of the exception.

    public static final int UNKNOWN = 0;

    public static final int FIXTAG_NOT_FOUND_IN_ELEMENT = 1; // Mandatory fix value not found in the message element.

    public static final int FIXTAG_NOT_FOUND_IN_FIX = 2; // Mandatory fix value not found in the fix string.

    public static final int WRONG_ELEMENT = 3; // Error with the DTD element.

    public static final int WRONG_INPUT_DATA = 4; // An input data error.

    public static final int UNKNOWN_MESSAGE_TYPE = 5; // Error with equivalent FIX message type.

    public static final int UNKNOWN_PROTOCOL_VERSION = 6; // Unknown protocol version.

    private int type;

    public ELTBadMessageFormatException(int type) {
        // An empty message is passed, so getMessage() yields "" rather than null.
        this("", type);
    }

    public ELTBadMessageFormatException(String message) {
        this(message, UNKNOWN);
    }

    public ELTBadMessageFormatException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        // The type code is appended so logs show it even where only toString() is printed.
        return super.toString() + " Type = " + type;
    }
}
