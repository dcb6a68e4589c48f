/*
 * Builds a persisting table spec from an XML string; the reverse conversion and default-spec
 * creation throw UnsupportedOperationException. The table name and database alias come from
 * attributes. The query factory and the query executor are each resolved in the same order: first
 * a bean named by an attribute, then an object instantiated from the first matching child element,
 * then a built-in default.
 */
package com.zalrizo.report.table.persisting;

import com.zalrizo.report.persistence.query.IRPTReportPersistingQueryExecutor;
import com.zalrizo.report.persistence.query.RPTReportPersistingDBQueryExecutor;
import com.zalrizo.report.persistence.query.RPTReportPersistingQueueQueryExecutor;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

public class RPTPersistingTableElementSpecToStringConverter implements
		IRPTElementSpecToStringConverter<RPTPersistingTableElementSpec>
{
	public static final String TABLE_ATTR_TAG = "table";

	public Class<RPTPersistingTableElementSpec> getElementSpecClass()
	{
		return RPTPersistingTableElementSpec.class;
	}

	public String convertRPTElementSpecToString(RPTPersistingTableElementSpec spec) throws RPTCannotConvertSpecException
	{
		throw new UnsupportedOperationException();
	}

	public RPTPersistingTableElementSpec convertStringToRPTElementSpec(String stringSpec)
			throws RPTCannotConvertSpecException
	{
		XMLData xmlSpec = XMLData.valueOf(stringSpec);
		// The table attribute is read with no default value.
		String table = xmlSpec.getAttributeStringValue(TABLE_ATTR_TAG);
		// When the dbAlias attribute is absent, the literal "%currentDBalias%" is stored as the
		// alias.
		String dbAlias = xmlSpec.getAttributeStringValue("dbAlias", "%currentDBalias%");
		IRPTPersistingTableQueryFactory queryFactory;
		String queryFactoryName = xmlSpec.getAttributeStringValue("queryFactory", null);
		// If there are several QueryFactory children, only the first is used; children are ignored
		// when the queryFactory attribute is set.
		XMLData[] queryFactories = xmlSpec.getChildrenByTagName("QueryFactory");
		if (queryFactoryName != null)
		{
			queryFactory = (IRPTPersistingTableQueryFactory) GlobalSystem.getBean(queryFactoryName, IRPTPersistingTableQueryFactory.class);
		}
		else if (queryFactories.length > 0)
		{
			queryFactory = createQueryFactory(queryFactories[0]);
		}
		else
		{
			// The default factory is initialized from the whole spec element, so its own settings
			// sit beside table and dbAlias.
			queryFactory = createDefaultQueryFactory(xmlSpec);
		}

		IRPTReportPersistingQueryExecutor queryExecutor;
		String queryExecutorName = xmlSpec.getAttributeStringValue("queryExecutor", null);
		XMLData[] queryExecutors = xmlSpec.getChildrenByTagName("QueryExecutor");
		if (queryExecutorName != null)
		{
			queryExecutor = (IRPTReportPersistingQueryExecutor) GlobalSystem.getBean(queryExecutorName, IRPTReportPersistingQueryExecutor.class);
		}
		else if (queryExecutors.length > 0)
		{
			queryExecutor = createQueryExecutor(queryExecutors[0]);
		}
		else
		{
			// Default executor: a queue executor that wraps a database executor, with the queue
			// named after the table.
			queryExecutor = createQueueQueryExecutor(table);
		}

		return new RPTPersistingTableElementSpec(table, dbAlias, queryFactory, queryExecutor);
	}

	private static IRPTPersistingTableQueryFactory createQueryFactory(XMLData query)
	{
		return (IRPTPersistingTableQueryFactory) UtilityFunctions.instantiateObject(query);
	}

	private static IRPTPersistingTableQueryFactory createDefaultQueryFactory(XMLData xmlSpec)
	{
		RPTPersistingTableDefaultQueryFactory factory = new RPTPersistingTableDefaultQueryFactory();
		factory.initialize(xmlSpec);
		return factory;
	}

	private static IRPTReportPersistingQueryExecutor createQueryExecutor(XMLData queryExecutor)
	{
		return (IRPTReportPersistingQueryExecutor) UtilityFunctions.instantiateObject(queryExecutor);
	}

	private static IRPTReportPersistingQueryExecutor createQueueQueryExecutor(String tableName)
	{
		// setQueueName runs before initialize, and initialize gets an empty document, so the queue
		// name comes only from the table name.
		IRPTReportPersistingQueryExecutor queryExecutor = new RPTReportPersistingQueueQueryExecutor(
				new RPTReportPersistingDBQueryExecutor());
		((RPTReportPersistingQueueQueryExecutor) queryExecutor).setQueueName(tableName);
		queryExecutor.initialize(XMLData.EMPTY_DOCUMENT);

		return queryExecutor;
	}

	public RPTPersistingTableElementSpec createDefaultSpec()
	{
		throw new UnsupportedOperationException();
	}
}
