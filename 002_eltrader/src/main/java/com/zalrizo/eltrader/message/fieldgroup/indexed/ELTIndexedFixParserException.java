/*
 * Checked exception for indexed parsing failures that can also carry the runtime exception behind
 * the failure and the message read up to that point.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.message.ELTMessage;

public class ELTIndexedFixParserException extends Exception {

    private static final long serialVersionUID = 1L;

    private RuntimeException nestedException;

    private ELTMessage readMessage;

    public ELTIndexedFixParserException(String message) {
        super(message);
    }

    public ELTIndexedFixParserException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The runtime exception is kept in its own field instead of as the cause, and only its message
     * becomes this exception's message.
     */
    public ELTIndexedFixParserException(RuntimeException cause, ELTMessage message) {
        super(cause.getMessage());
        this.nestedException = cause;
        this.readMessage = message;
    }

    public RuntimeException getNestedException() {
        return nestedException;
    }

    public ELTMessage getReadMessage() {
        return readMessage;
    }

    void setReadMessage(ELTMessage readMessage) {
        this.readMessage = readMessage;
    }
}
