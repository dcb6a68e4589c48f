/*
 * Contract for one persisting statement: run it, returning affected rows, and expose its
 * connection.
 */
package com.zalrizo.report.persistence.query;

import java.sql.Connection;
import java.sql.SQLException;

public interface IRPTReportPersistingQuery {
    public int execute() throws SQLException;
    public Connection getConnection() throws SQLException;
    public String toString();
}
