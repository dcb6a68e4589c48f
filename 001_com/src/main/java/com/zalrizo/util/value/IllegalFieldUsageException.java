package com.zalrizo.util.value;

/**
 * Illegal field usage exception.
 */
public class IllegalFieldUsageException extends RuntimeException {

    private static final long serialVersionUID = 1l;
    /**
     * A public mutable field; the getter only reads it, so writes made directly to it are what the
     * getter returns.
     */
    public boolean isMultiRowEditingPerformed_ = false;

    /**
     * Constructor.
     */
    public IllegalFieldUsageException() {

    }

    /**
     * Constructor.
     * 
     * @param s the message
     */
    public IllegalFieldUsageException(String s) {
        super(s);
    }

    /**
     * Constructor.
     * 
     * @param s the message
     * @param isMultiEditingPerformed
     *        whether multi record editing is being performed
     */
    public IllegalFieldUsageException(String s,
            boolean isMultiEditingPerformed) {
        // The flag is set after the message; the other constructors leave it false.
        super(s);
        this.isMultiRowEditingPerformed_ = isMultiEditingPerformed;
    }

    /**
     * It returns whether the multi record editing is being performed or not.
     * @return isMultiRowEditingPerformed_
     */
    public boolean isMultiEditingPerformed()
    {
        return isMultiRowEditingPerformed_;
    }

}
