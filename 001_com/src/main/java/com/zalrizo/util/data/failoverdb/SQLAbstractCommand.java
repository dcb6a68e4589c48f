/*
 * Base for single-statement commands: it holds the SQL text, and execute gets a raw driver
 * statement from the connection, hands it to the subclass's executeImpl and then closes it. Close
 * failures are logged rather than thrown, so they never hide an exception from executeImpl.
 */
package com.zalrizo.util.data.failoverdb;

import com.zalrizo.util.GlobalSystem;

import java.sql.SQLException;
import java.sql.Statement;

public abstract class SQLAbstractCommand implements ISQLCommand {
    private String sqlQuery;

    public SQLAbstractCommand(String sqlQuery) {
        this.sqlQuery = sqlQuery;
    }

    protected String getSQLQuery() {
        return sqlQuery;
    }

    public void execute(SQLFailoverConnection connection) throws SQLException {
        Statement statement = connection.createDriverStatement();
        try {
            executeImpl(statement);
        } finally {
            try {
                statement.close();
            } catch (SQLException sqle) {
                GlobalSystem.getLogFacility().error().write(sqle);
            }
        }
    }

    protected abstract void executeImpl(Statement statement) throws SQLException;

    public String toString() {
        return "Query: " + getSQLQuery();
    }
}
