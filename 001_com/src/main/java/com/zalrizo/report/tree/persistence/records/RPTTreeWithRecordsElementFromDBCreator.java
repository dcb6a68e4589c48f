/*
 * Restores node records from the records table after the base class has read the tree nodes. Each
 * row is attached to its node, and its index is reported back to the persisting element so later
 * persisting does not insert those records again. Building a record from a row is left to
 * subclasses through createRecord.
 */
package com.zalrizo.report.tree.persistence.records;

import com.zalrizo.report.persistence.RPTBasicSQLTable;
import com.zalrizo.report.persistence.RPTReportPersistenceException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.RPTNodeWithRecords;
import com.zalrizo.report.tree.persistence.RPTTreeElementFromDBCreator;
import com.zalrizo.report.tree.persistence.RPTTreePersistingElement;
import com.zalrizo.report.tree.persistence.RPTTreePersistingUtilities;
import com.zalrizo.util.GlobalSystem;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A specialization of RPTTreeElementFromDBCreator that knows how to deal with nodes that contain records.
 */
public class RPTTreeWithRecordsElementFromDBCreator<Spec extends RPTTreeWithRecordsPersistingElementSpec> extends RPTTreeElementFromDBCreator<Spec> {
	/**
	 * Created in initializeDatabaseTables; readTreeElementFromDB relies on that having run first.
	 */
	protected RPTBasicSQLTable recordTable_;

	protected void initializeDatabaseTables() throws SQLException {
		super.initializeDatabaseTables();
		recordTable_ = createRecordsTable();
	}

	protected RPTBasicSQLTable createRecordsTable() throws SQLException {
		return new RPTNodeRecordsSQLTable(db_, (RPTTreeWithRecordsPersistingElementSpec) persistingSpec_);
	}

	public void readTreeElementFromDB(RPTTreePersistingElement<Spec> persistingElement) throws RPTReportPersistenceException {
		super.readTreeElementFromDB(persistingElement);
		try {
			// A tree stored without a records table simply has no records to restore.
			if (!db_.tableExists(recordTable_.name())) return;

			// Sorting by node and then by index adds records to each node in index order and lets
			// onPersistRecord see consecutive indexes, e.g. 0, 1, 2 for one node.
			String selectAllRecordsQuery = createSelectAllRecordsQuery()
					+ " ORDER BY " + RPTTreePersistingUtilities.convertFieldIdIntoDBFieldId("NODE_ID")
					+ " ," + RPTTreePersistingUtilities.convertFieldIdIntoDBFieldId("RECORD_INDEX");
			ResultSet resultSet = statement_.executeQuery(selectAllRecordsQuery);
			RPTNodeWithRecords fixedNode = null;
			while (resultSet.next()) {
				long nodeId = resultSet.getLong("NODE_ID");
				String recordId = resultSet.getString("RECORD_ID");
				int index = resultSet.getInt("RECORD_INDEX");
				if (fixedNode == null || fixedNode.getIdentifier().longValue() != nodeId) {
					// Since records are sorted by NODE_ID, then this call will take the same node as previous most of the time.
					// This trick allows us to save some calls to findNodeById.
					fixedNode = (RPTNodeWithRecords) findNodeById(nodeId);
				}
				// Rows whose node is not found are logged and skipped; fixedNode stays null, so
				// the next row looks its node up again.
				if (fixedNode != null) {
					// Record itself
					IRPTRecord record = createRecord(resultSet, fixedNode, recordId);
					fixedNode.addRecord(record);
					// Record index in persisting tree
					((RPTTreeWithRecordsPersistingElement) persistingElement).onPersistRecord(nodeId, index);
				} else {
					GlobalSystem.getLogFacility().warning().write("Node with id=" + nodeId + " was not found");
				}
			}
			resultSet.close();
		} catch (SQLException e) {
			throw new RPTReportPersistenceException(e);
		}
	}

	protected String createSelectAllRecordsQuery() {
		return "SELECT * FROM " + recordTable_.name();
	}

	/**
	 * Subclasses must override this to build a record from the current row; this version always
	 * throws.
	 */
	protected IRPTRecord createRecord(ResultSet resultSet, RPTNodeWithRecords node, String recordId) throws SQLException {
		throw new UnsupportedOperationException("No generic version is present");
	}
}
