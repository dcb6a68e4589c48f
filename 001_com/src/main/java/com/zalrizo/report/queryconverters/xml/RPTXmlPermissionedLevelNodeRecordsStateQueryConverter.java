/*
 * Reuses the whole XML layout and parsing of the level node records converter. Only the reported
 * type and the query built at the end, through createQuery, are changed.
 */
package com.zalrizo.report.queryconverters.xml;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.tree.query.RPTPermissionedLevelNodeRecordsStateQuery;

public class RPTXmlPermissionedLevelNodeRecordsStateQueryConverter extends RPTXmlLevelNodeRecordsStateQueryConverter {

	@Override
	public Class getQueryClass() {
		return RPTPermissionedLevelNodeRecordsStateQuery.class;
	}

	@Override
	public String getQueryTypeString() {
		return RPTPermissionedLevelNodeRecordsStateQuery.getMetaData().getQueryTypeString();
	}

	@Override
	protected boolean needsRecordUpdateOnTreeUpdate() {
		// Keeps the send-update default true when the attribute is missing, the same value the
		// parent returns.
		return true;
	}

	@Override
	protected IRPTStateQuery createQuery( Object[] pathToRoot, Object levelId, Object[] levels, String[] filterExpressions,	String treeDataMetaId, boolean ignoreFilteredRecords, boolean sendUpdateEventsOnTreeUpdate ) {
		return new RPTPermissionedLevelNodeRecordsStateQuery( pathToRoot, levelId, levels, filterExpressions, treeDataMetaId, ignoreFilteredRecords, sendUpdateEventsOnTreeUpdate );
	}
	
}
