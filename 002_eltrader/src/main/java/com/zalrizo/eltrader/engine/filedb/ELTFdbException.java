package com.zalrizo.eltrader.engine.filedb;

import com.zalrizo.util.PersistentStorageException;

/**
 *
 * Common base class for FileDB exceptions.
 */
public class ELTFdbException extends PersistentStorageException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception with neither message nor cause.
     */
    public ELTFdbException() {
        super();
    }

    /**
     *
     * @param cause exception cause
     */
    public ELTFdbException(Exception cause) {
        // Used by the walkers to wrap checked exceptions raised while processing records.
        super(cause);
    }

    /**
     *
     * @param message error message
     */
    public ELTFdbException(String message) {
        super(message);
    }

    /**
     *
     * @param message error message
     * @param cause exception cause
     */
    public ELTFdbException(String message, Exception cause) {
        super(message, cause);
    }
}
