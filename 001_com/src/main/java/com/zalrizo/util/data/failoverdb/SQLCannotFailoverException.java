/*
 * An SQLException subtype that carries only a reason message, so callers can catch this case on
 * its own.
 */
package com.zalrizo.util.data.failoverdb;

import java.sql.SQLException;

public class SQLCannotFailoverException extends SQLException {
    private static final long serialVersionUID = 1L;

    public SQLCannotFailoverException(String reason) {
        super(reason);
    }
}
