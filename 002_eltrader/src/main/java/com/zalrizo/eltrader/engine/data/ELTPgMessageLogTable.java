/*
 * PostgreSQL form of the message log table: each override builds a SELECT ending in "ORDER BY ...
 * LIMIT 1", so at most one row comes back. Most queries are put together by the inherited
 * makeSELECT_WHERE from three parallel arrays of column names, operators and values. When
 * FILTER_BY_CONNECTION_NAME is off, the connection-name condition gets a null operator instead of
 * " = ". The two message-id lookups build their SQL by hand, run it through executeQuery, and log
 * any SQLException before rethrowing it as a PersistentStorageException. createDefaultStatement
 * either opens a new statement on connection_ or uses the inherited default.
 */
package com.zalrizo.eltrader.engine.data;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTMessageLogFacility;
import com.zalrizo.eltrader.engine.fix.FIX;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLdb;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Message log subtable for PostgreSQL DB
 */
public class ELTPgMessageLogTable extends ELTMessageLogTable
{
    /**
     * Create a new instance of this class.
     *
     * @param mFacility   message log facility.
     * @param db          database.
     * @param conn        connection to database; no need to synchronize; callers may be concurrent.
     * @param name        name of MESSAGELOG this sub-table belongs to.
     * @param config      MESSAGELOG configuration.
     */
    public ELTPgMessageLogTable(
            ELTMessageLogFacility mFacility,
            SQLdb db,
            Connection conn,
            String name,
            ELTMessageLogTableConfig config)
    {
        super(mFacility, db, conn, name, config);
    }

    /**
     * Looks for a good message of the opposite direction (!incomingFlag) on this connection that
     * is not out of sequence and is dated at or after targetDateStr. With descending set, the
     * result is also pinned to the newest uniform id of that connection.
     */
    @Override
    protected String buildQueryToGetLastGoodMsgSeqNum(
            final boolean descending,
            final boolean incomingFlag,
            final ELTConnectionName connName,
            final String targetDateStr,
            final ObjectHolder dbTimeStamp)
    {
        // use !incomingFlag because we're looking for good messages with the opposite direction from the connection to the guideline destination

        String dstOrderFieldName = descending ? " DESC " : " ASC ";

        String[] selListFN = null;
        // The timestamp column is selected only for a descending lookup that has a holder to
        // receive it. For example, descending=true with a non-null dbTimeStamp selects SEQNUM and
        // TIMESTMP, and any other case selects SEQNUM alone.
        if (descending && dbTimeStamp != null)
        {
            selListFN = new String[]{
                    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM],
                    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP]};
        }
        else
        {
            selListFN = new String[]{TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM]};
        }
        // The three arrays are matched by index, so a condition added to one array must be added
        // at the same position in the other two. Here index 0 yields TIMESTMP >= the quoted target
        // date.
        final StringBuilder queryBuff = new StringBuilder(
                makeSELECT_WHERE(selListFN,
                                 new String[] { TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP],
                                                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED],
                                                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_IS_OUT_OF_SEQUENCE],
                                                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME] },
                                                new String[] { " >= ", " = ", " = ", FILTER_BY_CONNECTION_NAME ? " = " : null },
                                 new String[] { Database.inquote(targetDateStr),
                                                Database.inquote(Database.booleanToString(!incomingFlag)),
                                                Database.inquote(Database.NO),
                                                Database.inquote(connName.getName()) }));
        if (descending)
        {
            // The subquery applies no date bound, only SEQNUM > 0 plus the same direction,
            // sequence and connection filters. It therefore picks the highest uniform id of that
            // connection regardless of date.
            final String subQuery = makeSELECT_WHERE(
                    new String[] { TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID] },
                    new String[]
                    {
                            TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM],
                            TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED],
                            TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_IS_OUT_OF_SEQUENCE],
                            TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME] },
                    new String[] { " > ", " = ", " = ", FILTER_BY_CONNECTION_NAME ? " = " : null },
                    new String[] { "0", Database.inquote(Database.booleanToString(!incomingFlag)),
                                   Database.inquote(Database.NO), Database.inquote(connName.getName()) })
                    + " ORDER BY " + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID]
                    + " DESC LIMIT 1";
            // The subquery is embedded in parentheses as a scalar comparison value for UNIFORM_ID.
            // In PostgreSQL a subquery used this way needs no derived-table alias.
            queryBuff.append(" AND ").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID])
                    .append(" = ").append("(").append(subQuery).append(")");
        }
        queryBuff.append("ORDER BY ").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM])
                .append(dstOrderFieldName).append(" LIMIT 1");
        return queryBuff.toString();
    }

    /**
     * Two conditions on MESSAGE_ID with ">=" and "<=" confine the message id to the range from
     * INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID to MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID. The other
     * filters require a received row (SENT_OR_RECEIVED = NO), SEQNUM > 0 and no PossDup flag.
     * Ordering ascending by PREV_SEQNUM with LIMIT 1 returns the smallest previous sequence
     * number.
     */
    @Override
    protected  String buildQueryToGetFirstPendingMsgSeqNum(
            ELTConnectionName connName,
            String targetDateStr)
    {
        return
            makeSELECT_WHERE(
                new String[] { TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_PREV_SEQNUM] },
                new String[]
                {
                    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP],
                    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED],
                    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM],
                    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_IS_POSSDUP],
                    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID],
                    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID],
                    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME] },
                new String[] { " >= ", " = ", " > ", " = ", " >= ", " <= ", FILTER_BY_CONNECTION_NAME ? " = " : null },
                new String[]
                {
                    Database.inquote(targetDateStr),
                    Database.inquote(Database.NO),
                    "0",
                    Database.inquote(Database.NO),
                    String.valueOf(ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID),
                    String.valueOf(ELTEngineDefs.MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID),
                    Database.inquote(connName.getName())
                }
            )
            + " ORDER BY " + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_PREV_SEQNUM]
            + " LIMIT 1";
    }

    /**
     * Applies the same date, direction and app message-id range as the first-pending query, but
     * checks the out-of-sequence flag instead of PossDup and the positive sequence number. The
     * ORDER BY on SEQNUM carries no DESC, so the single returned row has the lowest matching
     * sequence number.
     */
    @Override
    protected String buildQueryForGetLastPendingMsgSeqNum(
        ELTConnectionName connName,
        String targetDateStr)
    {
        return makeSELECT_WHERE(
                new String[] { TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM] },
                new String[]
                {
                    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP],
                    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED],
                    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_IS_OUT_OF_SEQUENCE],
                    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID],
                    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID],
                    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME] },
                new String[] { " >= ", " = ", " = ", " >= ", " <= ", FILTER_BY_CONNECTION_NAME ? " = " : null },
                new String[]
                {
                    Database.inquote(targetDateStr),
                    Database.inquote(Database.NO),
                    Database.inquote(Database.NO),
                    String.valueOf(ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID),
                    String.valueOf(ELTEngineDefs.MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID),
                    Database.inquote(connName.getName())
                }
            )
            + " ORDER BY " + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM]
            + " LIMIT 1";
    }

    @Override
    protected String buildQueryForGetLastConnectionUniformMessageId(ELTConnectionName connName)
    {
        // Sorting UNIFORM_ID descending and keeping one row yields that connection's largest
        // uniform id. Only the connection-name condition is supplied.
        return
            makeSELECT_WHERE
            (
                new String[] { TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID] },
                new String[] { TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME] },
                new String[] { FILTER_BY_CONNECTION_NAME ? " = " : null },
                new String[] { Database.inquote(connName.getName()) }
            ) + " ORDER BY " + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID] + " DESC LIMIT 1";
    }

    /**
     * The upper bound of the range comes from ELTEngineUtil.getMaxMessageId applied to
     * connUniqueIdLow. The query returns the largest MESSAGE_ID between the two bounds inclusive.
     * connUniqueIdLow is also passed to executeQuery as its second argument.
     */
    @Override
    public int getLastMessageId(
        ELTConnectionName connName,
        int connUniqueIdLow,
        boolean rejectOrderMessagesOnly)
        throws PersistentStorageException
    {
        int connUniqueIdHigh = ELTEngineUtil.getMaxMessageId(connUniqueIdLow);
        StringBuilder queryBuff =
            new StringBuilder
            (
                "SELECT " +
                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID] +
                " FROM " +
                tableName() +
                " WHERE "
            );
        // This fragment ends in " AND " so that the id-range condition appended next joins it.
        // When the filter is off, the range condition directly follows " WHERE ".
        if (FILTER_BY_CONNECTION_NAME)
        {
            queryBuff.
                append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME]).
                append(" = ").
                append(Database.inquote(connName.getName())).
                append(" AND ");
        }
        queryBuff.
        // check the connection-unique ID range
        append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).
        append(" >= ").
        append(connUniqueIdLow).
        append(" AND ").
        append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).
        append(" <= ").
        append(connUniqueIdHigh);
        // check that message is reject
        if (rejectOrderMessagesOnly &&
            connUniqueIdLow == ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID)
        {
            // This message-type restriction applies only when rejectOrderMessagesOnly is set and
            // the range starts at INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID. In any other range
            // the flag has no effect.
            queryBuff.
            append(" AND ").
            append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_TYPE]).
            append(" = ").
            append(Database.inquote(FIX.msgReject));
        }
        queryBuff.
        // get the largest connection-unique ID in the range
        append(" ORDER BY ").
        append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).
        append(" DESC LIMIT 1");
        try
        {
            return executeQuery(queryBuff.toString(), connUniqueIdLow);
        }
        catch (SQLException e)
        {
            // The SQL error is logged before being wrapped, so the cause stays on record even if
            // the caller handles the PersistentStorageException by connection name alone.
            ELTSystem.getLogFacility().error().write(0, e);
            throw new PersistentStorageException(connName.getName(), e);
        }
    }

    @Override
    public int getLastSentAppMessageId(
        ELTConnectionName connName,
        String origConnName)
        throws
        PersistentStorageException
    {
        // Unlike getLastMessageId, the range here is fixed to the app-messages-to-counterparty
        // bounds rather than supplied by the caller.
        int connUniqueIdLow = ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID;
        int connUniqueIdHigh = ELTEngineDefs.MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID;

        StringBuilder queryBuff =
            new StringBuilder
            (
                "SELECT " +
                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID] +
                " FROM " +
                tableName() +
                " WHERE " +
                (
                    (FILTER_BY_CONNECTION_NAME)?
                    (TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME] + " = " + Database.inquote(connName.getName()) + " AND "):""
                )
            );
        // Besides the id range, rows must carry the given original connection name. origConnName
        // is quoted through Database.inquote like every other literal in this class.
        queryBuff.
        // check the connection-unique ID range
        append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).
        append(" >= ").
        append(connUniqueIdLow).
        append(" AND ").
        append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).
        append(" <= ").
        append(connUniqueIdHigh).
        // check the original connection name
        append(" AND ").
        append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_ORIG_CONN_NAME]).
        append(" = ").
        append(Database.inquote(origConnName)).
        // get the largest connection-unique ID in the range
        append(" ORDER BY ").
        append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).
        append(" DESC LIMIT 1");
        try
        {
            // Here 0 is passed as executeQuery's second argument, where getLastMessageId passes
            // its range start.
            return executeQuery(queryBuff.toString(), 0);
        }
        catch (SQLException e)
        {
            ELTSystem.getLogFacility().error().write(0, e);
            throw new PersistentStorageException(connName.getName(), e);
        }
    }

    @Override
    protected Statement createDefaultStatement(boolean dedicated) throws SQLException
    {
        // A dedicated request always gets a fresh statement from connection_; any other request
        // goes to the inherited no-argument createDefaultStatement.
        if (dedicated)
            return connection_.createStatement();
        else
        {
            return createDefaultStatement();
        }
    }
}
