/*
 * Rebuilds a tree element from one SQL table per tree level. initialize finds the database for the
 * spec's alias, opens a connection and a statement, and can compile an optional root filter.
 * readTreeElementFromDB then builds the level tables and reads each level's rows in node id order.
 * It attaches each node to its parent, found in the previous level's id map, and moves the tree's
 * unique id counter past the largest stored node id. recalculateFields then recomputes, children
 * before parents, the fields that were not stored. initialize must run first, because every later
 * step uses the database, the statement and the spec it sets.
 */
package com.zalrizo.report.tree.persistence;

import com.zalrizo.report.persistence.RPTReportPersistenceException;
import com.zalrizo.report.tree.IRPTTreeField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.RPTTreeLevelData;
import com.zalrizo.report.tree.RPTTreePersisterHelper;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.iterator.IteratorUtils;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.iterator.IIntResettableIterator;
import com.zalrizo.util.map.LongToObjectHashMap;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class RPTTreeElementFromDBCreator<Spec extends RPTTreePersistingElementSpec>
{
	/**
	 * One map per level from node id to each node accepted at that level; the map for level i is
	 * the parent lookup for level i+1, and findNodeById searches them all.
	 */
	protected LongToObjectHashMap[] nodeIdToNodeMapArray_;
	protected RPTTreeElement treeElement_;
	
	protected Connection connection_;
	protected Statement statement_;
	protected SQLdb db_;
	
	protected RPTLevelSQLTable[] dbTableList_;
	
	protected Spec persistingSpec_;
	protected BoolExpr rootFilteringExpression_;

	private RPTTreePersistingElement<Spec> persistingElement;

	/**
	 * Throws if the alias has no database or no connection can be opened; an absent or empty
	 * rootFilteringExpression attribute leaves the filter null, which means no filtering.
	 */
	public void initialize(XMLData xmlData, Spec persistingSpec, RPTTreeElement treeElement) throws RPTReportPersistenceException
	{
		treeElement_ = treeElement;
		persistingSpec_ = persistingSpec;
		
		db_ = RPTTreePersistingUtilities.getDbForAlias(persistingSpec.getDBTableAlias());
		if (db_ == null)
		{
			throw new RPTReportPersistenceException(new IllegalArgumentException("Database configuration for alias: " + 
				persistingSpec.getDBTableAlias() + " is either absent or incorrect"));
		}
		connection_ = db_.getConnection();
		if (connection_ == null)
		{
			throw new RPTReportPersistenceException(new IllegalArgumentException("Could not connect to database " + 
				persistingSpec.getDBTableAlias()));
		}
		try{ statement_ = connection_.createStatement(); } catch (SQLException e){ throw new RPTReportPersistenceException(e); }
		
		String filteringExpression = xmlData.getAttributeStringValue("rootFilteringExpression", null);
		if (filteringExpression != null && filteringExpression.length() != 0)
		{
			try
			{
				rootFilteringExpression_ = new BoolExpr(treeElement_.getTreeSpec().getTreeMetaData().getFieldsMetaData(), 
					filteringExpression);
			} 
			catch (ExprException e)
			{
				throw new RPTReportPersistenceException(e);
			}
		}
	}
	
	/**
	 * The flags use the same isFieldPersistable test that createNode later applies, so the columns
	 * a table is built with match the columns read back.
	 */
	protected void initializeDatabaseTables() throws SQLException
	{
		RPTTreeElementSpec treeSpec = treeElement_.getTreeSpec();
		dbTableList_ = new RPTLevelSQLTable[treeSpec.getLevelCount()];
		RPTTreeLevelData treeLevelData;
		
		for (int levelNo = 0; levelNo < treeSpec.getLevelCount(); levelNo++)
		{
			treeLevelData = treeElement_.getTree().getLevelDataAt(levelNo);
			
//			filling the flags in terms of which only the necessary fields of the treeElementSpec will be created
			boolean[] persistableFlagsArray = new boolean[treeLevelData.getFieldCount()];
			int fieldCount = treeLevelData.getFieldCount();
			IRPTTreeField field;
			
			for (int fldNo = 0; fldNo < fieldCount; fldNo++)
			{
				field = treeLevelData.getFieldAt(fldNo);
				persistableFlagsArray[fldNo] = persistingSpec_.isFieldPersistable(treeLevelData, field, true);
			}
			
			RPTLevelSQLTable table = createLevelDataTable(treeLevelData, persistableFlagsArray);
			dbTableList_[levelNo] = table;
		}		
	}

	protected RPTLevelSQLTable createLevelDataTable(RPTTreeLevelData levelData, boolean[] filteredFieldsFlagsArray) throws SQLException
	{
		return new RPTLevelSQLTable(db_, persistingSpec_, 
			treeElement_.getTreeSpec().getFieldsMetaData(levelData.getLevelIdentifier()), 
			levelData, filteredFieldsFlagsArray);
	}
	
	/**
	 * The persisting element is stored first because createNode reports each node's level to it.
	 */
	public void readTreeElementFromDB(RPTTreePersistingElement<Spec> persistingElement) throws RPTReportPersistenceException
	{
		ResultSet resultSet;
		try
		{
			this.persistingElement = persistingElement;
			
			initializeDatabaseTables();
			nodeIdToNodeMapArray_ = new LongToObjectHashMap[dbTableList_.length];
			
			// If any level's table is missing, nothing is read and the tree stays as it was.
			for (RPTLevelSQLTable sqlTable : dbTableList_)
			{
				if ( !db_.tableExists(sqlTable.name()))
					return;
			}
			
			// Long.MIN_VALUE marks that no MAX row has been seen; nextID keeps the largest id
			// across levels, e.g. maxima 7 and 12 give 12, and the counter is then set to 13.
			long nextID = Long.MIN_VALUE;
			
			for (int i = 0; i < dbTableList_.length; i++)
			{
				LongToObjectHashMap nodesHashMap = new LongToObjectHashMap();
				nodeIdToNodeMapArray_[i] = nodesHashMap;
				
				RPTLevelSQLTable sqlTable = dbTableList_[i];
				// The NODE_ID column name goes through SQL.adjustName here, so the ORDER BY uses
				// the adjusted form.
				String sqlText = createSelectAllQuery(sqlTable) + " ORDER BY " + RPTTreePersistingUtilities.convertFieldIdIntoDBFieldId(RPTTreePersistingUtilities.NODE_ID_FIELD_NAME);
					
				resultSet = statement_.executeQuery(sqlText);
				while (resultSet.next())
				{
					// createNode runs before filtering and parent lookup, so it also reports the
					// level of rows that are later dropped.
					RPTNode node = createNode(i, resultSet);
					
					long nodeID = node.getIdentifier();
					boolean createNode = true;
					
					//	Checking the elements for filtering only on the first level
					if (i == 0 && rootFilteringExpression_ != null)
					{
						try{createNode = rootFilteringExpression_.evaluate(node);}
						catch (ExprException ee)
						{
							throw new RPTReportPersistenceException(ee);
						}
					}
										
					RPTNode parentNode = null;
					if (i == 0)
					{
						parentNode = treeElement_.getRoot();
					}
					else
					{
						// A parent id that is not in the previous level's map gives a null parent,
						// and the row is skipped.
						long parentNodeId = resultSet.getLong(RPTTreePersistingUtilities.PARENT_ID_FIELD_NAME);
						parentNode = (RPTNode)nodeIdToNodeMapArray_[i - 1].get(parentNodeId);
					}
			
					if (createNode && parentNode != null)
					{
						nodesHashMap.put(nodeID, node);
						parentNode.addChild( node );
					}
				}
				resultSet.close();				
				
				// On an empty table MAX yields SQL NULL, which JDBC getLong returns as 0, so
				// nextID becomes at least 0.
				ResultSet countResultSet = statement_.executeQuery("SELECT MAX(" + 
					RPTTreePersistingUtilities.convertFieldIdIntoDBFieldId(RPTTreePersistingUtilities.NODE_ID_FIELD_NAME) + ")" + 
					" FROM " + sqlTable.name());
				if (countResultSet.next())
				{
					long number = countResultSet.getLong(1);
					if (number > nextID)
						nextID = number;
				}
				countResultSet.close();
			}
			
			// Only raised when at least one MAX query returned a row.
			if (nextID != Long.MIN_VALUE)
				RPTTreePersisterHelper.setCurrentUniqueIdForTreeElement(treeElement_, nextID + 1);
		}
		catch (SQLException se)
		{
			throw new RPTReportPersistenceException(se);
		}
	}
	
	/**
	 * For each level, builds an iterator over the indices of fields the spec does not persist,
	 * since createNode loaded only the persisted ones.
	 */
	public void recalculateFields()
	{
		IIntResettableIterator[] iterators = 
			new IIntResettableIterator[treeElement_.getTreeSpec().getLevelCount()];
		
		for (int levelNo = 0; levelNo < iterators.length; levelNo++)
		{
			RPTTreeLevelData treeLevelData = treeElement_.getTree().getLevelDataAt(levelNo);
			int fieldCount = treeLevelData.getFieldCount();
			IntArrayList fieldsList = new IntArrayList();
			
			for (int fldNo = 0; fldNo < fieldCount; fldNo++)
			{
				IRPTTreeField field = treeLevelData.getFieldAt(fldNo);
				if ( ! persistingSpec_.isFieldPersistable(treeLevelData, field, true))
				{
					fieldsList.add(fldNo);
				}
			}
			
			iterators[levelNo] = IteratorUtils.createIntIterator(fieldsList.toArray());
		}
		
		calculateNodeFieldValues(iterators, treeElement_.getRoot());
	}

	/**
	 * Recurses into the children first, so each node is calculated after all its children. The
	 * root, at level 0, is skipped. A node at level n uses iterArray[n-1], and the iterator is
	 * reset because every node on that level shares it.
	 */
	protected void calculateNodeFieldValues(IIntResettableIterator[] iterArray, RPTNode node)
	{
		int childCount = node.getChildCount();
		for (int childNo = 0; childNo < childCount; childNo++)
		{
			calculateNodeFieldValues(iterArray, (RPTNode) node.getChildAt(childNo));
		}
		
		int nodeLevel = node.getLevel();
		
		if (nodeLevel > 0)
		{
			IIntResettableIterator iter = iterArray[nodeLevel - 1];
			iter.reset();
			
			node.calculateFieldValues(iter, null, treeElement_,
				null, RPTNode.REASON_TOTAL_RECALCULATION);
		}		
	}	
	
	/**
	 * Subclasses can override this to change the base query; ORDER BY is appended to it.
	 */
	protected String createSelectAllQuery(RPTLevelSQLTable sqlTable)
	{
		return "SELECT * FROM " + sqlTable.name();
	}
	
	/**
	 * Nodes on the last level are built as leaves and the others as grouping nodes. The stored
	 * NODE_ID becomes the node's identifier. Each column is found by String.valueOf of the field
	 * identifier, the same name the table was built with.
	 */
	protected RPTNode createNode(int levelNo, ResultSet resultSet) throws SQLException
	{
		String groupValue = resultSet.getString(RPTTreePersistingUtilities.GROUP_VALUE_FIELD_NAME);
		RPTNode node = null;
		if (levelNo < dbTableList_.length - 1)
		{
			node = treeElement_.createNode(levelNo, groupValue);
		}
		else
		{
			node = treeElement_.createLeafNode(groupValue, null);
		}
		long nodeId = resultSet.getLong(RPTTreePersistingUtilities.NODE_ID_FIELD_NAME);
		RPTTreePersisterHelper.setIdentifierForTheNode(node, nodeId);
		String fieldName;
		RPTTreeLevelData levelData = treeElement_.getTree().getLevelDataAt(levelNo);

		// reading of the node field values is synchronized upon the whole tree element
		synchronized(treeElement_)
		{
			for (int fldNo = 0; fldNo < levelData.getFieldCount(); fldNo++)
			{
				IRPTTreeField field = levelData.getFieldAt(fldNo);
				if (persistingSpec_.isFieldPersistable(levelData, field, true))
				{
					fieldName = String.valueOf(levelData.getFieldIdentifierAt(fldNo));
					if (levelData.isFieldNumericAt(fldNo))
					{
						// For nanosecond-time fields, SQL NULL is stored as Long.MIN_VALUE; other
						// numeric fields map NULL to Double.NaN.
						if (Value.isNanosRepresentation(levelData.getFieldTypeAt(fldNo)))
						{
							long value = resultSet.getLong(fieldName);
							if (resultSet.wasNull())
								value = Long.MIN_VALUE;
							RPTTreePersisterHelper.setNanosSinceEpochFieldValueInNode(node, 
								fldNo, value);
						}
						else
						{
							double value = resultSet.getDouble(fieldName);
							if (resultSet.wasNull())
								value = Double.NaN;
							RPTTreePersisterHelper.setNumericFieldValueInNode(node, 
								fldNo, value);
						}
					}
					else
					{
						RPTTreePersisterHelper.setStringFieldValueInNode(node, fldNo, resultSet.getString(fieldName));
					}
				}
			}
		}
		
		persistingElement.saveNodeLevel(nodeId, levelNo);
		
		return node;
	}
	
	/**
	 * Searches from the deepest level up and returns the first match, or null if no level holds
	 * the id.
	 */
	protected RPTNode findNodeById(long identifier)
	{
		RPTNode node = null;
		for (int i = nodeIdToNodeMapArray_.length - 1; i >= 0; i--)
		{
			node = (RPTNode)nodeIdToNodeMapArray_[i].get(identifier);
			if (node != null)
				break;
		}
		return node;
	}
}
