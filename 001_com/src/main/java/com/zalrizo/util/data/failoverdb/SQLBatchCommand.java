/*
 * Runs a fixed array of SQL strings as one JDBC batch on a raw driver statement, in array order.
 * It closes the statement afterwards and logs any close failure instead of throwing it.
 */
package com.zalrizo.util.data.failoverdb;

import com.zalrizo.util.GlobalSystem;

import java.sql.SQLException;
import java.sql.Statement;

class SQLBatchCommand implements ISQLCommand {
    private final String[] sqlStatements;

    public SQLBatchCommand(String[] sqlStatements) {
        this.sqlStatements = sqlStatements;
    }

    public void execute(SQLFailoverConnection connection)
            throws SQLException {
        Statement statement = connection.createDriverStatement();
        try {
            for (String sql : sqlStatements) {
                statement.addBatch(sql);
            }
            statement.executeBatch();
        } finally {
            try {
                statement.close();
            } catch (SQLException sqle) {
                GlobalSystem.getLogFacility().error().write(sqle);
            }
        }
    }
}
