package com.zalrizo.directory;

/**
 * Thrown by the directory and its adapters. The error code tells the kind of failure, as the
 * callers use it: 0 an adapter or entry cannot be created, 1 reading or writing a resource
 * failed, 2 the resource is read-only, 3 a name or context was not found, 4 listing failed.
 */
public class DirectoryException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public DirectoryException(String message) {
        // -1 means no code; getMessage then returns the message without a prefix.
        this(-1, message);
    }

    public DirectoryException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DirectoryException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getCode() {
        return errorCode;
    }

    public String getMessage() {
        // Code 3 with message "x" gives "[3] x". Built from a cause, the message is the cause's
        // toString, or "null" without one.
        return errorCode < 0 ? super.getMessage() : "[" + errorCode + "] " + super.getMessage();
    }
}
