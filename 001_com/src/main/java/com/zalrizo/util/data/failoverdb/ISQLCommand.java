/*
 * A single unit of database work that runs against a failover connection.
 */
package com.zalrizo.util.data.failoverdb;

import java.sql.SQLException;

public interface ISQLCommand {
    void execute(SQLFailoverConnection connection) throws SQLException;
}
