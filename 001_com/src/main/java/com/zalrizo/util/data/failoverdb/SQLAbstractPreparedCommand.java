/*
 * Prepared-statement variant of the command base: it keeps the SQL text and a parameter list. Each
 * execute prepares a new driver statement, reapplies every stored parameter through
 * SQLFailoverPreparedStatement, runs executeImpl, then closes the statement and logs close errors.
 * Because the parameters are reapplied on every run, a replay on a new connection sees the same
 * values.
 */
package com.zalrizo.util.data.failoverdb;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.data.failoverdb.SQLFailoverPreparedStatement.SetParameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public abstract class SQLAbstractPreparedCommand extends SQLAbstractCommand {
    private List<SetParameter> parameters;

    public SQLAbstractPreparedCommand(String sqlQuery, List<SetParameter> parameters) {
        super(sqlQuery);
        this.parameters = parameters;
    }

    public List<SetParameter> getParameters() {
        return parameters;
    }

    public void execute(SQLFailoverConnection connection) throws SQLException {
        PreparedStatement statement = connection.prepareDriverStatement(getSQLQuery());
        SQLFailoverPreparedStatement.resetStatementParameters(statement, getParameters());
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

    public String toString() {
        return "Query: " + getSQLQuery() + "; Parameters: " + parameters;
    }
}
