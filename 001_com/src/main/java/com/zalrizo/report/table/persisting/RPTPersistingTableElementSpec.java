/*
 * Holds the settings of a persisting table element: table name, database alias, query factory and
 * query executor. The factory and executor are transient, so a deserialized spec has null for
 * both.
 */
package com.zalrizo.report.table.persisting;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractElementSpec;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.persistence.query.IRPTReportPersistingQueryExecutor;
import com.zalrizo.report.record.RPTRecordEvent;

import java.util.ArrayList;

public class RPTPersistingTableElementSpec extends RPTAbstractElementSpec implements IRPTElementSpec
{
	private static final long serialVersionUID = 1L;
	private String table;
	private String dbAlias;
	/**
	 * Transient, like the executor below: neither is written when the spec is serialized.
	 */
	private transient IRPTPersistingTableQueryFactory queryFactory;
	private transient IRPTReportPersistingQueryExecutor queryExecutor;

	public RPTPersistingTableElementSpec(String table, String dbAlias, IRPTPersistingTableQueryFactory queryFactory,
			IRPTReportPersistingQueryExecutor queryExecutor)
	{
		this.table = table;
		this.dbAlias = dbAlias;
		this.queryFactory = queryFactory;
		this.queryExecutor = queryExecutor;
	}

	public String getDBAlias()
	{
		return dbAlias;
	}

	public String getTable()
	{
		return table;
	}

	public IRPTPersistingTableQueryFactory getQueryFactory()
	{
		return queryFactory;
	}

	public IRPTReportPersistingQueryExecutor getQueryExecutor()
	{
		return queryExecutor;
	}

	/**
	 * No checks are made, so any structure is accepted.
	 */
	public void checkStructure() throws RPTElementStructureException
	{
	}

	protected void addOutgoingEventClasses(ArrayList eventClasses,
			IRPTStateQuery stateQuery)
	{
		super.addOutgoingEventClasses(eventClasses, stateQuery);
		// Adds record events to whatever event classes the base spec declares as outgoing.
		eventClasses.add(RPTRecordEvent.class);
	}

	public Object clone()
	{
		// The copy shares the same factory and executor instances with this spec.
		return new RPTPersistingTableElementSpec(table, dbAlias, queryFactory, queryExecutor);
	}
}
