/*
 * An SQLException subtype holding only a reason message, so callers can catch this condition
 * separately.
 */
package com.zalrizo.util.data.failoverdb;

import java.sql.SQLException;

public class SQLCannotReconnectException extends SQLException {
    private static final long serialVersionUID = 1L;

    public SQLCannotReconnectException(String reason) {
        super(reason);
    }
}
