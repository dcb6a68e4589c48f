package com.zalrizo.eltrader.engine.data;

import com.zalrizo.eltrader.engine.ELTMessageLogFacility;
import com.zalrizo.eltrader.engine.IELTConnectionConfig;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.data.SQLdb;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Table containing copies of all guidelines sent to various destinations
 * along with some service information.
 */
public class
ELTOracleMessageLogTable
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
    public ELTOracleMessageLogTable(
            ELTMessageLogFacility mFacility,
            SQLdb db,
            Connection conn,
            String name,
            ELTMessageLogTableConfig config)
    {

        super(mFacility, db, conn, name, config);
    }

    @Override
    protected void writeMessageImpl(
            IELTConnectionConfig connConfig,
            ELTMessage msg,
            int msgSeqNum,
            boolean incomingFlag,
            String fileType,
            String error,
            String nonMetadataFields)
            throws
            IOException,
            SQLException
    {
        // Delegates unchanged to the base implementation.
        super.writeMessageImpl(connConfig, msg, msgSeqNum, incomingFlag, fileType, error, nonMetadataFields);
    }


    /**
     * A blank is returned instead of an AS keyword, so table aliases are written as "table alias".
     */
    @Override
    protected String sqlAsKeywordForTableAlias()
    {
        return " ";
    }
}
