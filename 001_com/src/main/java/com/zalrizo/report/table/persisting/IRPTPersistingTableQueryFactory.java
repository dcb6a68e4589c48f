/*
 * Declares how a persisting table element turns record changes into database queries. initialize
 * runs once with the database, an open connection, the table name, the record layout and the
 * column metadata, and the create methods are used after that.
 */
package com.zalrizo.report.table.persisting;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.persistence.query.IRPTReportPersistingQuery;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.data.SQLdb;

import java.sql.Connection;
import java.sql.SQLException;

public interface IRPTPersistingTableQueryFactory {
    void initialize(SQLdb sqlDb, Connection connection, String tableName, IRPTRecordContext recordContext, IFieldsMetaData metaData) throws SQLException;
    IRPTReportPersistingQuery createInsertQuery(IRPTRecord record);
    
    IRPTReportPersistingQuery createUpdateQuery(IRPTRecord record);
    IRPTReportPersistingQuery createUpdateQuery(IRPTRecordUpdate update);
    
    IRPTReportPersistingQuery createDeleteQuery(IRPTRecord record);
    /**
     * May return null, and the element then writes nothing for that event.
     */
    IRPTReportPersistingQuery createCustomEventQuery(RPTEvent event);
}
