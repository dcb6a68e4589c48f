package com.zalrizo.eltrader.engine.data;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTMessageLogFacility;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLdb;

import java.sql.Connection;

/**
 * Table containing copies of all guidelines sent to various destinations
 * along with some service information.
 */
public class
ELTMySQLMessageLogTable
extends ELTMessageLogTable
{
    /**
     * Create a new instance of this class.
     *
     * @param mFacility message log facility.
     * @param db        database.
     * @param conn      connection to database; no need to synchronize; callers may be concurrent.
     * @param name      name of MESSAGELOG this sub-table belongs to.
     * @param config    MESSAGELOG configuration.
     */
    public ELTMySQLMessageLogTable(
            ELTMessageLogFacility mFacility,
            SQLdb db,
            Connection conn,
            String name,
            ELTMessageLogTableConfig config)
    {
        super(mFacility, db, conn, name, config);
    }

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
        // The fourth required column is selected as well only for descending lookups when a
        // timestamp holder is given.
        if (descending && dbTimeStamp != null)
        {
            selListFN = new String[] {TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM],
                                             TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP]};
        }
        else
        {
            selListFN = new String[] {TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM]};
        }
        final StringBuilder queryBuff = new StringBuilder(makeSELECT_WHERE(selListFN,
                                          new String[] {TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP],
                                                        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED],
                                                        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_IS_OUT_OF_SEQUENCE],
                                                        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME]},
                                          new String[] {" >= ", " = ", " = ", " = ", },
                                          new String[] {Database.inquote(targetDateStr),
                                                        Database.inquote(Database.booleanToString(!incomingFlag)),
                                                        Database.inquote(Database.NO),
                                                        Database.inquote(connName.getName()), }));
        // For descending lookups the result is narrowed to the row whose tenth required column
        // equals the largest such value with a positive first-column value for this connection and
        // direction.
        if (descending)
        {
            StringBuilder subQueryBuff = new StringBuilder(
            makeSELECT_WHERE(new String[] {TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID]},
                                             new String[] {TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM],
                                                           TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED],
                                                           TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_IS_OUT_OF_SEQUENCE],
                                                           TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME], },
                                             new String[] {" > ", " = ", " = ", " = ", },
                                             new String[] {"0",
                                                           Database.inquote(Database.booleanToString(!incomingFlag)),
                                                           Database.inquote(Database.NO),
                                                           Database.inquote(connName.getName()), }) +
            " ORDER BY " +
            TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID] +
            " DESC LIMIT 1");

            // The subquery is wrapped in a derived table before being used in the comparison.
            subQueryBuff.insert(0, "SELECT * FROM (");
            subQueryBuff.append(") Alias");        // MySQL requires table alias and Alias' name does not matter
            queryBuff.append(" AND ").
            append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID]).
            append(" = ").append("(").append(subQueryBuff).append(")");
        }

        // The ORDER BY follows the WHERE text with no leading space, so it relies on
        // makeSELECT_WHERE or the subquery closing parenthesis to end cleanly.
        queryBuff.append("ORDER BY ").
        append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM]).
        append(dstOrderFieldName).
        append(" LIMIT 1");
        return queryBuff.toString();
    }

}
