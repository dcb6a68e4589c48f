/*
 * Holds persistence settings read from XML: a required database alias, a table name prefix with
 * environment variables substituted, an error handler class, the element implementation class and
 * a prepared query threshold that defaults to 500. An optional named field set decides which
 * fields are persisted. The spec builds each level's table name and creates the persisting element
 * bound to itself.
 */
package com.zalrizo.report.tree.persistence;

import com.zalrizo.report.RPTAbstractElementSpec;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.persistence.IRPTPersisterErrorHandler;
import com.zalrizo.report.tree.IRPTNodeContext;
import com.zalrizo.report.tree.IRPTTreeField;
import com.zalrizo.report.tree.RPTTreeLevelData;
import com.zalrizo.report.tree.persistence.fieldset.IRPTTreePersistingFieldSet;
import com.zalrizo.report.tree.persistence.fieldset.RPTTreePersistingFieldSetFactory;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.text.ParseException;

public class RPTTreePersistingElementSpec extends RPTAbstractElementSpec
{
	private static final long serialVersionUID = -6228348087518383905L;

	protected static final String PERSISTER_ELEMENT_DB_ALIAS_ATTRIBUTE = 
		"dbAlias";

	public static final String PERSISTER_ELEMENT_DB_TABLE_NAME_PREFIX_ATTRIBUTE = 
		"dbTableNamePrefix";
	
	protected static final String PERSISTER_ELEMENT_ERROR_HANDLER_CLASS_ATTRIBUTE = 
		"errorHandlerClass";

	protected static final String ELEMENT_IMPL_ATTRIBUTE = "elementImpl"; 

	protected static final String FIELD_SET_ATTRIBUTE = "fieldSet";
	
	private static final String PREPARED_QUERY_THRESHOLD_ATTRIBUTE = "preparedQueryThreshold";
	private static final int DEFAULT_PREPARED_QUERY_THRESHOLD = 500; 

	private String dbTableNamePrefix;
	private String dbTableAlias;
	private boolean clearTablesBeforePersisting;

	
	private IRPTPersisterErrorHandler errorHandler;
	
	private String elementImplClassName;
	
	private int preparedQueryThreshold;
	
	private IRPTTreePersistingFieldSet fieldSet;
	
	/**
	 * If substitution fails, the error is logged and the raw prefix is kept. An empty or missing
	 * alias throws IllegalStateException. If the error handler cannot be created, the error is
	 * logged and the handler stays null. The field set is only built when the fieldSet attribute
	 * is present.
	 */
	public void initialize(XMLData xmlData, boolean clearTablesBeforePersisting)
	{
		elementImplClassName = xmlData.getAttributeStringValue(ELEMENT_IMPL_ATTRIBUTE);
		preparedQueryThreshold = xmlData.getAttributeIntValue(PREPARED_QUERY_THRESHOLD_ATTRIBUTE, DEFAULT_PREPARED_QUERY_THRESHOLD);
		
		String dbAlias = xmlData.getAttributeStringValue(PERSISTER_ELEMENT_DB_ALIAS_ATTRIBUTE);
		String tableNamePrefix = xmlData.getAttributeStringValue(PERSISTER_ELEMENT_DB_TABLE_NAME_PREFIX_ATTRIBUTE, "");
		String errorHandlerClassName = xmlData.getAttributeStringValue(PERSISTER_ELEMENT_ERROR_HANDLER_CLASS_ATTRIBUTE);

		try
		{
			tableNamePrefix = 
				UtilityFunctions.substituteEnvironmentVariables(tableNamePrefix);
		}
		catch (ParseException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}

		if (dbAlias == null || dbAlias.length() == 0)
		{
			throw new IllegalStateException("Database alias cannot be null or empty");
		}
		
		this.dbTableNamePrefix = tableNamePrefix;
		this.dbTableAlias = dbAlias;

		this.clearTablesBeforePersisting = clearTablesBeforePersisting;
		
		try
		{
			errorHandler = (IRPTPersisterErrorHandler)UtilityFunctions.createInstance(
				errorHandlerClassName);
		} 
		catch (Exception e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
		
		String fieldSetName = xmlData.getAttributeStringValue(FIELD_SET_ATTRIBUTE, null);
		if (fieldSetName != null)
		{
			fieldSet = getFieldSetFactory().getFieldSet(fieldSetName, xmlData);
		}
	}
	
	/**
	 * The field set factory is obtained here each time a spec is initialized with a fieldSet
	 * attribute.
	 */
	protected RPTTreePersistingFieldSetFactory getFieldSetFactory()
	// subclasses may override this to supply their own field set factory
	{
		return new RPTTreePersistingFieldSetFactory();
	}
	
	@Override
	public void checkStructure() throws RPTElementStructureException
	{
	}
	
	/**
	 * Returns this same instance, so every "clone" shares all settings with the original.
	 */
	@Override
	public Object clone()
	{
		return this;
	}

	protected String getDBTableNamePrefix()
	{
		return dbTableNamePrefix;
	}
	
	/**
	 * The prefix is added outside the convertSpacesToUnderlines call, so only the level identifier
	 * plus the "Table" suffix goes through it.
	 */
	public String getTableName(RPTTreeLevelData levelData)
	{
		return getDBTableNamePrefix() +
			UtilityFunctions.convertSpacesToUnderlines(levelData.getLevelIdentifier()
			+ "Table");
	}
	
	public String getDBTableAlias()
	{
		return dbTableAlias;
	}

	public boolean isClearTablesBeforePersisting()
	{
		return clearTablesBeforePersisting;
	}
	
	public IRPTPersisterErrorHandler getErrorHandler()
	{
		return errorHandler;
	}
	
	public int getPreparedQueryThreshold()
	{
		return preparedQueryThreshold;
	}
	
	/**
	 * Creates the class named by elementImpl and binds this spec to it.
	 */
	public RPTTreePersistingElement createPersistingElement() throws RPTElementStructureException
	{
		RPTTreePersistingElement element = (RPTTreePersistingElement)UtilityFunctions.instantiateObject(elementImplClassName);

		element.setSpec(this);
		return element; 
	}
	
	@Override
	public String toString()
	{
		return getClass().getName() + " dbAlias=" + dbTableAlias + " dbTableNamePrefix=" +
			dbTableNamePrefix + " errorHandler =" + errorHandler;		
	}

	/**
	 * Without a field set every field is persistable and persistableByDefault is ignored; with
	 * one, the field set makes the decision.
	 */
	public boolean isFieldPersistable(IRPTNodeContext nodeContext, 
			IRPTTreeField fieldBeingCalculated,
			boolean persistableByDefault)
	{
		return fieldSet != null ? 
			fieldSet.isFieldPersistable(nodeContext, fieldBeingCalculated, persistableByDefault) : true;
	}
	
	/**
	 * Does nothing when no field set is configured.
	 */
	public void checkFieldFiltersForActuality()
	{
		if (fieldSet != null)
		{
			fieldSet.checkActuality();
		}
	}
}
