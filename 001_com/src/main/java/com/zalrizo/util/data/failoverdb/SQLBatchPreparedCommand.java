/*
 * Runs one SQL text as a JDBC batch on a freshly prepared driver statement, adding one batch entry
 * for each stored parameter list. It closes the statement afterwards and logs close failures
 * instead of throwing them.
 */
package com.zalrizo.util.data.failoverdb;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.data.failoverdb.SQLFailoverPreparedStatement.SetParameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class SQLBatchPreparedCommand implements ISQLCommand {
    private final String sqlQuery;
    private final List<List<SetParameter>> parameterBatches;

    public SQLBatchPreparedCommand(String sqlQuery, List<List<SetParameter>> parameterBatches) {
        this.sqlQuery = sqlQuery;
        this.parameterBatches = parameterBatches;
    }

    public void execute(SQLFailoverConnection connection)
            throws SQLException {
        PreparedStatement statement = connection.prepareDriverStatement(sqlQuery);
        try {
            // Each inner list is one row of the batch: the parameters are reset and addBatch
            // captures them. For example, two lists run the same SQL twice in a single
            // executeBatch.
            for (List<SetParameter> parameterSet : parameterBatches) {
                SQLFailoverPreparedStatement.resetStatementParameters(statement, parameterSet);
                statement.addBatch();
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
